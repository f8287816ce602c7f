/*
 * AspectJ around closure for getActiveDomains: it carries the task and its join point in the state
 * array and, when run, calls the static body getActiveDomains_aroundBody0 and returns its domain
 * list.
 */
package com.velrino.management.upgrade.ngmImport;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportVerificationTask$AjcClosure1 extends AroundClosure {
    public ImportVerificationTask$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        // The args passed to run are not used; the values come from the state array, with the task
        // at index 0 and the join point at index 1.
        Object[] closureState = this.state;
        ImportVerificationTask importVerificationTask = (ImportVerificationTask) closureState[0];
        JoinPoint joinPoint = (JoinPoint) closureState[1];
        return ImportVerificationTask.getActiveDomains_aroundBody0(importVerificationTask, joinPoint);
    }
}
