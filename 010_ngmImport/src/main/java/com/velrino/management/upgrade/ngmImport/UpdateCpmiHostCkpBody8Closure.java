/*
 * Holds the arguments of an intercepted updateCpmiHostCkp call as an AspectJ around-closure. run
 * unpacks the service, domain, manager id and join point, calls
 * UpgradeDomainSvcImpl.updateCpmiHostCkp_aroundBody8, and returns null.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.mgmt_blade.objects.DomainBase;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class UpdateCpmiHostCkpBody8Closure extends AroundClosure {
    public UpdateCpmiHostCkpBody8Closure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        UpgradeDomainSvcImpl service = (UpgradeDomainSvcImpl)state[0];
        DomainBase domain = (DomainBase)state[1];
        // Slot 2 must hold a CPUUID. This is the manager id passed as the third argument.
        CPUUID manager = (CPUUID)state[2];
        JoinPoint joinPoint = (JoinPoint)state[3];
        UpgradeDomainSvcImpl.updateCpmiHostCkp_aroundBody8(service, domain, manager, joinPoint);
        return null;
    }
}
