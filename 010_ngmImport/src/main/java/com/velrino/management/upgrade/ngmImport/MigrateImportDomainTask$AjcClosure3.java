/*
 * AspectJ around closure for getTaskNotifications: its state holds the task, a DleQueryRequest and
 * the join point, and run returns whatever the static body getTaskNotifications_aroundBody2
 * returns.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.management.coresvc.DleQueryRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class MigrateImportDomainTask$AjcClosure3 extends AroundClosure {
    public MigrateImportDomainTask$AjcClosure3(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        // The args passed to run are not used; the state order must be task, query, then join
        // point.
        Object[] closureState = this.state;
        MigrateImportDomainTask migrateImportDomainTask = (MigrateImportDomainTask) closureState[0];
        DleQueryRequest query = (DleQueryRequest) closureState[1];
        JoinPoint joinPoint = (JoinPoint) closureState[2];
        return MigrateImportDomainTask.getTaskNotifications_aroundBody2(migrateImportDomainTask, query, joinPoint);
    }
}
