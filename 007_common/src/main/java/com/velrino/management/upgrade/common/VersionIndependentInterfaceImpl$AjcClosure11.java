/*
 * AspectJ around-closure for the updateTaskComments body numbered 10. run unpacks the
 * constructor's array as instance, CPUUID, String, an unboxed boolean and the JoinPoint, calls the
 * body and then returns null.
 */
package com.velrino.management.upgrade.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class VersionIndependentInterfaceImpl$AjcClosure11 extends AroundClosure {

    public VersionIndependentInterfaceImpl$AjcClosure11(Object[] args) {
        super(args);
    }

    /**
     * Conversions.booleanValue unboxes the boolean kept in the array.
     */
    public Object run(Object[] args) {
        Object[] state = super.state;
        VersionIndependentInterfaceImpl.updateTaskComments_aroundBody10(
                (VersionIndependentInterfaceImpl) state[0],
                (com.velrino.infrastructure.types.CPUUID) state[1],
                (java.lang.String) state[2],
                Conversions.booleanValue(state[3]),
                (JoinPoint) state[4]);
        return null;
    }
}
