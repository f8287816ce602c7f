/*
 * AspectJ around closure for deleteAllPartiallyUpgradedObjectsForMigrate: its state holds the
 * task, the domain id and the join point, and run calls the static body and returns null since
 * that body yields no value.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class MigrateImportDomainTask$AjcClosure1 extends AroundClosure {
    public MigrateImportDomainTask$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        // The args passed to run are not used; the state must hold the task, then the domain id,
        // then the join point.
        Object[] closureState = this.state;
        MigrateImportDomainTask migrateImportDomainTask = (MigrateImportDomainTask) closureState[0];
        CPUUID domainWriteToId = (CPUUID) closureState[1];
        JoinPoint joinPoint = (JoinPoint) closureState[2];
        MigrateImportDomainTask.deleteAllPartiallyUpgradedObjectsForMigrate_aroundBody0(migrateImportDomainTask, domainWriteToId, joinPoint);
        return null;
    }
}
