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
        return WorkSessionUtils.getAllWorkSessionsDo_aroundBody0((WorkSessionUtils)((AroundClosure)this).state[0], (String)((AroundClosure)this).state[1], (Map)((AroundClosure)this).state[2], (JoinPoint)((AroundClosure)this).state[3]);
    }
}
