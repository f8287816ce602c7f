/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.mgmt_blade.exceptions;

import com.velrino.management.is.exceptions.CpmGeneralException;

/** Thrown when the trust between domains cannot be reloaded. */
public class DomainTrustManagerException extends CpmGeneralException {

    private static final long serialVersionUID = 1L;

    public DomainTrustManagerException(String errorCode, String message) {
        super(errorCode, message);
    }
}
