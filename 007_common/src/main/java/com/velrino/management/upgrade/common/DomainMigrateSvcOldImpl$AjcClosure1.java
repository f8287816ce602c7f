/*
 * Runs the transactional body of getUsedObjidsInDestinationMachine when the retry advice proceeds,
 * taking the service, its argument and the join point from the closure state and ignoring the run
 * arguments.
 */
package com.velrino.management.upgrade.common;

import com.velrino.management.upgrade.objects.UserDomainObjectsExtraDataObject;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DomainMigrateSvcOldImpl$AjcClosure1
extends AroundClosure {
    public DomainMigrateSvcOldImpl$AjcClosure1(Object[] closureState) {
        super(closureState);
    }

    public Object run(Object[] args) {
        Object[] closureState = this.state;
        return DomainMigrateSvcOldImpl.getUsedObjidsInDestinationMachine_aroundBody0((DomainMigrateSvcOldImpl)closureState[0], (UserDomainObjectsExtraDataObject)closureState[1], (JoinPoint)closureState[2]);
    }
}
