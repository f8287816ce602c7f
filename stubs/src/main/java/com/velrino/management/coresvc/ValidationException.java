/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.management.is.exceptions.CpmGeneralException;

import java.util.List;

public class ValidationException extends CpmGeneralException {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(ValidationException.class.getSimpleName(), message);
    }

    /** A failed validation with the errors found (written into the message when there are any). */
    public ValidationException(String message, List<?> validationErrors) {
        super(ValidationException.class.getSimpleName(),
                validationErrors == null || validationErrors.isEmpty() ? message : message + " " + validationErrors);
    }
}
