/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.ngm_api;

import com.velrino.management.is.exceptions.CpmGeneralException;

public class EntityLockException extends CpmGeneralException {

    private static final long serialVersionUID = 1L;

    public EntityLockException(String message) {
        super(EntityLockException.class.getSimpleName(), message);
    }
}
