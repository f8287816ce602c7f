/*
 * AspectJ around-closure that carries the arguments of MigratedDomainIpsPeerHandler.exportHandler
 * and runs its body when the retry aspect proceeds.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class MigratedDomainIpsPeerHandler$AjcClosure1
extends AroundClosure {
    public MigratedDomainIpsPeerHandler$AjcClosure1(Object[] arguments) {
        super(arguments);
    }

    public Object run(Object[] arguments) {
        Object[] state = super.state;
        // State slots are read by position, so their order must match the array built in
        // exportHandler: handler, path, domain id, input object, join point.
        MigratedDomainIpsPeerHandler.exportHandler_aroundBody0((MigratedDomainIpsPeerHandler)state[0], (String)state[1], (CPUUID)state[2], (ExtraDataInputObject)state[3], (JoinPoint)state[4]);
        return null;
    }
}
