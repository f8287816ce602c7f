/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.web_services;

import com.velrino.management.is.exceptions.CpmGeneralException;
import org.apache.cxf.interceptor.Fault;

/** Base of the server's web-service implementations. */
public abstract class BaseSvcRemote {

    /**
     * Throws the exception to the web-service caller as a fault; the fault carries the message
     * meant for the user when the exception has one.
     */
    protected void mapExceptionToRemoteFaultAndThrow(Exception e) {
        Fault fault = new Fault(e);
        if (e instanceof CpmGeneralException && ((CpmGeneralException) e).getMessageForUser() != null) {
            fault.setMessage(((CpmGeneralException) e).getMessageForUser());
        }
        throw fault;
    }
}
