package com.velrino.management.upgrade.ngmImport;

import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotification;

import java.util.Date;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Holds the arguments of a call and, when the transaction retry advice proceeds, passes them to
 * updateImportTask_aroundBody2. That method wraps the rest of the call in the sync advice.
 */
public class ImportUtils$AjcClosure3 extends AroundClosure {
    public ImportUtils$AjcClosure3(Object[] os) {
        super(os);
    }

    public Object run(Object[] os) {
        Object[] state = super.state;
        ImportUtils.updateImportTask_aroundBody2((ImportUtils)state[0], (Date)state[1], (TaskNotification)state[2], (JoinPoint)state[3]);
        return null;
    }
}
