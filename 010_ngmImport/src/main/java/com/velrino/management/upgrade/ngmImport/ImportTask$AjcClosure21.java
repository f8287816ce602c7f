/*
 * Lets AspectJ around advice proceed into getPublishNumberForDomain_aroundBody20 with the
 * ImportTask and CPUUID from state; the int result is boxed with Conversions.intObject because run
 * must return an Object.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ImportTask$AjcClosure21 extends AroundClosure {
    public ImportTask$AjcClosure21(Object[] args) {
        super(args);
    }

    public Object run(Object[] _state) {
        Object[] state = this.state;
        return Conversions.intObject(ImportTask.getPublishNumberForDomain_aroundBody20((ImportTask) state[0], (CPUUID) state[1], (JoinPoint) state[2]));
    }
}
