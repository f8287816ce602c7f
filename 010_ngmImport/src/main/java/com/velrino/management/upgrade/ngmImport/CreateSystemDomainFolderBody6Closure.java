/*
 * Holds the three arguments of an intercepted createSystemDomainFolder call as an AspectJ
 * around-closure. run unpacks the service, domain and join point, then calls
 * UpgradeDomainSvcImpl.createSystemDomainFolder_aroundBody6.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.management.mgmt_blade.objects.DomainBase;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class CreateSystemDomainFolderBody6Closure extends AroundClosure {
    public CreateSystemDomainFolderBody6Closure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        UpgradeDomainSvcImpl service = (UpgradeDomainSvcImpl)state[0];
        DomainBase domain = (DomainBase)state[1];
        JoinPoint joinPoint = (JoinPoint)state[2];
        UpgradeDomainSvcImpl.createSystemDomainFolder_aroundBody6(service, domain, joinPoint);
        // run has to return an Object, but it uses the call only for its effect, so callers always
        // get null.
        return null;
    }
}
