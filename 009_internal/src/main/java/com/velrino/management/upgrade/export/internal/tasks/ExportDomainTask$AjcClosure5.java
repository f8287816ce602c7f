/*
 * AspectJ around-closure that rebuilds the call to performFullExportOfClassForOneBulk_aroundBody4
 * from its state array and returns that method's result. Slots 4 and 5 hold boxed ints and slot 6
 * a boxed boolean, which Conversions unboxes; the other slots are cast directly. The array must
 * hold the task, class, ExportFileUtils, CPUUID, two ints, a boolean and the join point, in that
 * order.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.export.internal.ExportFileUtils;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ExportDomainTask$AjcClosure5 extends AroundClosure {
    public ExportDomainTask$AjcClosure5(java.lang.Object[] args) {
        super(args);
    }
    public java.lang.Object run(java.lang.Object[] args) {
        Object[] state = super.state;
        return
            ExportDomainTask.performFullExportOfClassForOneBulk_aroundBody4(
                (ExportDomainTask) state[0],
                (Class) state[1],
                (ExportFileUtils) state[2],
                (CPUUID) state[3],
                Conversions.intValue(state[4]),
                Conversions.intValue(state[5]),
                Conversions.booleanValue(state[6]),
                (JoinPoint) state[7]);
    }
}
