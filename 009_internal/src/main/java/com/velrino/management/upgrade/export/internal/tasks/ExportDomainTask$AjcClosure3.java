/*
 * AspectJ around-closure for the audit log export. run ignores its own args and casts state slots
 * 0 to 3 to the task, a CPUUID, a String and the join point, then calls exportAuditLog_aroundBody2
 * and returns null. The slot order must therefore match how the state array was built.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.types.CPUUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ExportDomainTask$AjcClosure3 extends AroundClosure {
    public ExportDomainTask$AjcClosure3(java.lang.Object[] args) {
        super(args);
    }
    public java.lang.Object run(java.lang.Object[] args) {
        Object[] state = super.state;
        ExportDomainTask.exportAuditLog_aroundBody2(
                (ExportDomainTask) state[0],
                (CPUUID) state[1],
                (String) state[2],
                (JoinPoint) state[3]);
        return null;
    }
}
