/*
 * AspectJ around-closure for the updateTask body numbered 6. It uses the same layout as the body 4
 * closure: instance, CPUUID, TaskNotificationStatus, an unboxed int, a String and the JoinPoint,
 * taken from the constructor's array. run returns null after the call.
 */
package com.velrino.management.upgrade.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class VersionIndependentInterfaceImpl$AjcClosure7 extends AroundClosure {

    public VersionIndependentInterfaceImpl$AjcClosure7(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        VersionIndependentInterfaceImpl.updateTask_aroundBody6(
                (VersionIndependentInterfaceImpl) state[0],
                (com.velrino.infrastructure.types.CPUUID) state[1],
                (com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotificationStatus) state[2],
                Conversions.intValue(state[3]),
                (java.lang.String) state[4],
                (JoinPoint) state[5]);
        // Advice proceeding through this closure always receives null.
        return null;
    }
}
