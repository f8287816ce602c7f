/*
 * AspectJ around-closure that casts state slot 0 to the ExportDomainTask and slot 1 to the join
 * point, then runs doRun_aroundBody0; run ignores its args and always returns null.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ExportDomainTask$AjcClosure1 extends AroundClosure {
    public ExportDomainTask$AjcClosure1(java.lang.Object[] args) {
        super(args);
    }
    public java.lang.Object run(java.lang.Object[] args) {
        Object[] state = super.state;
        ExportDomainTask.doRun_aroundBody0(
                (ExportDomainTask) state[0],
                (JoinPoint) state[1]);
        return null;
    }
}
