/*
 * AspectJ around-closure that lets advice proceed to the second createNewTask body. run unpacks
 * instance, String, CPUUID, an unboxed boolean and the JoinPoint from the constructor's array and
 * returns the body's result.
 */
package com.velrino.management.upgrade.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class VersionIndependentInterfaceImpl$AjcClosure3 extends AroundClosure {

    public VersionIndependentInterfaceImpl$AjcClosure3(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        // Same argument layout as the closure for body 0, with a different target body.
        return VersionIndependentInterfaceImpl.createNewTask_aroundBody2(
                (VersionIndependentInterfaceImpl) state[0],
                (java.lang.String) state[1],
                (com.velrino.infrastructure.types.CPUUID) state[2],
                Conversions.booleanValue(state[3]),
                (JoinPoint) state[4]);
    }
}
