/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.management.is.exceptions.CpmGeneralException;

public class ObjectNotFoundException extends CpmGeneralException {

    private static final long serialVersionUID = 1L;

    public ObjectNotFoundException(String message) {
        super(ObjectNotFoundException.class.getSimpleName(), message);
    }
}
