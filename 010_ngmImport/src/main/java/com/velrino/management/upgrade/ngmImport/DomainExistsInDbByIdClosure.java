/*
 * Carries a handler, a domain id and a join point in its state array, and when run calls
 * isDomainExistsInDbByIdBody with them, boxing the boolean result for the around advice that
 * receives it.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class DomainExistsInDbByIdClosure extends AroundClosure {
    public DomainExistsInDbByIdClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        return Conversions.booleanObject(ImportDomainHandler.isDomainExistsInDbByIdBody((ImportDomainHandler)state[0], (CPUUID)state[1], (JoinPoint)state[2]));
    }
}
