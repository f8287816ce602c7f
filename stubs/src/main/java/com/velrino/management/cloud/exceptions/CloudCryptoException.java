/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.cloud.exceptions;

/** Failure to hide or reveal a value with a cloud key. */
public class CloudCryptoException extends Exception {

    private static final long serialVersionUID = 1L;

    public CloudCryptoException(String message) {
        super(message);
    }

    public CloudCryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
