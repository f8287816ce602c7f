/*
 * Lets AspectJ around advice proceed into getDomainVersionForDomain_aroundBody18 with the
 * ImportTask and CPUUID from state; the int result is boxed with Conversions.intObject because run
 * must return an Object.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ImportTask$AjcClosure19 extends AroundClosure {
    public ImportTask$AjcClosure19(Object[] args) {
        super(args);
    }

    public Object run(Object[] _state) {
        Object[] state = this.state;
        return Conversions.intObject(ImportTask.getDomainVersionForDomain_aroundBody18((ImportTask) state[0], (CPUUID) state[1], (JoinPoint) state[2]));
    }
}
