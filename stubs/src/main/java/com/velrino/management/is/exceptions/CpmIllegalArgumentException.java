/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.is.exceptions;

/** Thrown by the server when a call gets an argument it cannot use. */
public class CpmIllegalArgumentException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public CpmIllegalArgumentException(String message) {
        super(message);
    }
}
