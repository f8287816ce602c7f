/*
 * AspectJ around closure for isIpsVersionExists: its state holds the task, a regex string and the
 * join point, and run returns the body's boolean result.
 */
package com.velrino.management.upgrade.ngmImport;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class MigrateImportDomainTask$AjcClosure9 extends AroundClosure {
    public MigrateImportDomainTask$AjcClosure9(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] closureState = this.state;
        MigrateImportDomainTask migrateImportDomainTask = (MigrateImportDomainTask) closureState[0];
        String regex = (String) closureState[1];
        JoinPoint joinPoint = (JoinPoint) closureState[2];
        // run must return Object, so the primitive boolean is boxed through
        // Conversions.booleanObject.
        return Conversions.booleanObject(MigrateImportDomainTask.isIpsVersionExists_aroundBody8(migrateImportDomainTask, regex, joinPoint));
    }
}
