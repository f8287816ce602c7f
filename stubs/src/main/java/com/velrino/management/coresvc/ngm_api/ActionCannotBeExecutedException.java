/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.ngm_api;

import com.velrino.management.is.exceptions.CpmGeneralException;

public class ActionCannotBeExecutedException extends CpmGeneralException {

    private static final long serialVersionUID = 1L;

    public ActionCannotBeExecutedException(String message) {
        super(ActionCannotBeExecutedException.class.getSimpleName(), message);
    }
}
