/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dle.aspects;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Runs a woven operation inside the server's transaction retry advice. The in-memory store has no
 * transient database failures to retry, so the operation runs once; what it throws goes to the caller unchanged.
 */
public class TransactionRetryAspect {

    private static final TransactionRetryAspect INSTANCE = new TransactionRetryAspect();

    public static TransactionRetryAspect aspectOf() {
        return INSTANCE;
    }

    public Object aroundOperation(ProceedingJoinPoint joinPoint) {
        return proceed(joinPoint);
    }

    /** Proceeds with the woven body; checked exceptions pass through as they do from woven code. */
    static Object proceed(ProceedingJoinPoint joinPoint) {
        try {
            return joinPoint.proceed();
        } catch (Throwable t) {
            throw TransactionRetryAspect.<RuntimeException>rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E rethrow(Throwable t) throws E {
        throw (E) t;
    }
}
