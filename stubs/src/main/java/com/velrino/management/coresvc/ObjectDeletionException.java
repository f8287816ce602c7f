/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.management.is.exceptions.CpmGeneralException;

public class ObjectDeletionException extends CpmGeneralException {

    private static final long serialVersionUID = 1L;

    public ObjectDeletionException(String message) {
        super(ObjectDeletionException.class.getSimpleName(), message);
    }
}
