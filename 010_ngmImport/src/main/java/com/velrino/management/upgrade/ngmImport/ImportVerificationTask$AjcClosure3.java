/*
 * AspectJ around closure for createTask: it carries the task and its join point in the state array
 * and, when run, returns the TaskNotification made by the static body createTask_aroundBody2.
 */
package com.velrino.management.upgrade.ngmImport;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportVerificationTask$AjcClosure3 extends AroundClosure {
    public ImportVerificationTask$AjcClosure3(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        // The args passed to run are not used; the state array must hold the task at index 0 and
        // the join point at index 1, the order createTask fills it in.
        Object[] closureState = this.state;
        ImportVerificationTask importVerificationTask = (ImportVerificationTask) closureState[0];
        JoinPoint joinPoint = (JoinPoint) closureState[1];
        return ImportVerificationTask.createTask_aroundBody2(importVerificationTask, joinPoint);
    }
}
