/*
 * AspectJ around-closure for getDomainServerForCma. run unpacks instance, CPUUID and JoinPoint
 * from the constructor's array and returns the body's result.
 */
package com.velrino.management.upgrade.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class VersionIndependentInterfaceImpl$AjcClosure13 extends AroundClosure {

    public VersionIndependentInterfaceImpl$AjcClosure13(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        // No unboxing is needed here, since no argument is primitive.
        return VersionIndependentInterfaceImpl.getDomainServerForCma_aroundBody12(
                (VersionIndependentInterfaceImpl) state[0],
                (com.velrino.infrastructure.types.CPUUID) state[1],
                (JoinPoint) state[2]);
    }
}
