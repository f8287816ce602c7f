/*
 * AspectJ around-closure that calls getAmountPerDomain_aroundBody6 with the task, a CPUUID and the
 * join point taken from state slots 0 to 2, and returns that method's value; the args passed to
 * run are not used.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.types.CPUUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ExportDomainTask$AjcClosure7 extends AroundClosure {
    public ExportDomainTask$AjcClosure7(java.lang.Object[] args) {
        super(args);
    }
    public java.lang.Object run(java.lang.Object[] args) {
        Object[] state = super.state;
        return
            ExportDomainTask.getAmountPerDomain_aroundBody6(
                (ExportDomainTask) state[0],
                (CPUUID) state[1],
                (JoinPoint) state[2]);
    }
}
