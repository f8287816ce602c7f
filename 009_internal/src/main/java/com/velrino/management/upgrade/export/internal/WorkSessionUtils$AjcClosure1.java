/*
 * Lets TransactionRetryAspect run the body of getAllWorkSessionsDo(String, Map) as an AspectJ
 * around closure; run casts state slots 0 to 3, filled by the caller in that order, back to the
 * instance, query, parameters and join point.
 */
package com.velrino.management.upgrade.export.internal;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class WorkSessionUtils$AjcClosure1 extends AroundClosure
{
    public WorkSessionUtils$AjcClosure1(final Object[] array) {
        super(array);
    }
    
    public Object run(final Object[] array) {
        return WorkSessionUtils.getAllWorkSessionsDo_aroundBody0((WorkSessionUtils)super.state[0], (String)super.state[1], (Map)super.state[2], (JoinPoint)super.state[3]);
    }
}
