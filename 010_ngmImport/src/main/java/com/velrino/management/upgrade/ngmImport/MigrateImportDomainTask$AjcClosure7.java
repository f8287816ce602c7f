/*
 * AspectJ around closure for createFinishImportDomainAuditLog: its state holds the task and join
 * point, and run calls the static body and returns null.
 */
package com.velrino.management.upgrade.ngmImport;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class MigrateImportDomainTask$AjcClosure7 extends AroundClosure {
    public MigrateImportDomainTask$AjcClosure7(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        // The args passed to run are not used; index 0 must be the task and index 1 the join
        // point.
        Object[] closureState = this.state;
        MigrateImportDomainTask migrateImportDomainTask = (MigrateImportDomainTask) closureState[0];
        JoinPoint joinPoint = (JoinPoint) closureState[1];
        MigrateImportDomainTask.createFinishImportDomainAuditLog_aroundBody6(migrateImportDomainTask, joinPoint);
        return null;
    }
}
