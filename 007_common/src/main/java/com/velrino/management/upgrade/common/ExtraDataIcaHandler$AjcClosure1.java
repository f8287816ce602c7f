/*
 * Holds the arguments of one export call in an around-advice closure, so that the advice can later
 * run the export body by unpacking the captured state.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ExtraDataIcaHandler$AjcClosure1 extends AroundClosure {
    public ExtraDataIcaHandler$AjcClosure1(Object[] state) {
        super(state);
    }

    public Object run(Object[] args) {
        Object[] closureState = super.state;
        // The casts follow the array order built in exportHandler: handler, path, level, export
        // object, join point.
        ExtraDataIcaHandler.exportHandler_aroundBody0((ExtraDataIcaHandler) closureState[0],
                (String) closureState[1],
                (CPUUID) closureState[2],
                (ExtraDataInputObject) closureState[3],
                (JoinPoint) closureState[4]);
        return null;

    }
}
