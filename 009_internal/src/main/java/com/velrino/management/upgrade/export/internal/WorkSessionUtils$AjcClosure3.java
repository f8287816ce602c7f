/*
 * Lets TransactionRetryAspect run the body of getAllDomainWorkSessions as an AspectJ around
 * closure; run casts state slots 0 to 2, filled by the caller in that order, back to the instance,
 * domain id and join point.
 */
package com.velrino.management.upgrade.export.internal;

import com.velrino.infrastructure.types.CPUUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class WorkSessionUtils$AjcClosure3 extends AroundClosure
{
    public WorkSessionUtils$AjcClosure3(final Object[] array) {
        super(array);
    }
    
    public Object run(final Object[] array) {
        return WorkSessionUtils.getAllDomainWorkSessions_aroundBody2((WorkSessionUtils)super.state[0], (CPUUID)super.state[1], (JoinPoint)super.state[2]);
    }
}
