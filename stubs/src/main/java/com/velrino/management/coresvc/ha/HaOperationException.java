/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.ha;

import com.velrino.management.is.exceptions.CpmGeneralException;

public class HaOperationException extends CpmGeneralException {

    private static final long serialVersionUID = 1L;

    public HaOperationException(String message) {
        super(HaOperationException.class.getSimpleName(), message);
    }
}
