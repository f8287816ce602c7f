/*
 * Holds the eight arguments of an intercepted createDomain call as an AspectJ around-closure. run
 * unpacks the stored state array by position and calls
 * UpgradeDomainSvcImpl.createDomain_aroundBody0, returning whatever that method produces.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.mgmt_blade.objects.DomainBase;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class CreateDomainBody0Closure extends AroundClosure {
    public CreateDomainBody0Closure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        UpgradeDomainSvcImpl service = (UpgradeDomainSvcImpl)state[0];
        DomainBase domain = (DomainBase)state[1];
        CPUUID ownerId = (CPUUID)state[2];
        // Slots 3 to 6 are boxed flags unboxed here, and slot 7 is the join point, so the array
        // must have at least eight entries in this order.
        boolean isPartialUpgrade = Conversions.booleanValue(state[3]);
        boolean isRollback = Conversions.booleanValue(state[4]);
        boolean isMSM = Conversions.booleanValue(state[5]);
        boolean isSMC = Conversions.booleanValue(state[6]);
        JoinPoint joinPoint = (JoinPoint)state[7];
        return UpgradeDomainSvcImpl.createDomain_aroundBody0(service, domain, ownerId, isPartialUpgrade, isRollback, isMSM, isSMC, joinPoint);
    }
}
