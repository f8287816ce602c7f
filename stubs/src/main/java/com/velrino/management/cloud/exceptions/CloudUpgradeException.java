/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.cloud.exceptions;

/** Failure while upgrading cloud objects. */
public class CloudUpgradeException extends Exception {

    private static final long serialVersionUID = 1L;

    public CloudUpgradeException(String message) {
        super(message);
    }

    public CloudUpgradeException(String message, Throwable cause) {
        super(message, cause);
    }
}
