/*
 * Wraps one call to the export body of ExtraDataInternalFilesHandler as an AspectJ AroundClosure,
 * so that TransactionRetryAspect can invoke that body through run when it proceeds.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ExtraDataInternalFilesHandler$AjcClosure1 extends AroundClosure {
    public ExtraDataInternalFilesHandler$AjcClosure1(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = super.state;
        // The state array is read in the order exportHandler packed it: handler, dirPath,
        // domainId, input object, join point. The args passed to run are ignored, and the result
        // is always null.
        ExtraDataInternalFilesHandler.exportHandler_aroundBody0((ExtraDataInternalFilesHandler) state[0], (String) state[1], (CPUUID) state[2], (ExtraDataInputObject) state[3], (JoinPoint) state[4]);
        return null;
    }
}
