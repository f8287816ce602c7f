/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.mgmt_blade.exceptions;

import com.velrino.management.is.exceptions.CpmGeneralException;

/** Thrown when a domain cannot be created, changed, found or removed. */
public class DomainManagementException extends CpmGeneralException {

    private static final long serialVersionUID = 1L;

    public DomainManagementException(String errorCode, String message) {
        super(errorCode, message);
    }
}
