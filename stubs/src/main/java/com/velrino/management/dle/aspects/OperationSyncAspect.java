/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dle.aspects;

import org.aspectj.lang.ProceedingJoinPoint;

/** Runs woven operations that must not overlap a publish: one at a time. */
public class OperationSyncAspect {

    private static final OperationSyncAspect INSTANCE = new OperationSyncAspect();

    public static OperationSyncAspect aspectOf() {
        return INSTANCE;
    }

    public synchronized Object aroundRequiredForPublishOperation(ProceedingJoinPoint joinPoint) {
        return TransactionRetryAspect.proceed(joinPoint);
    }
}
