/*
 * Lets AspectJ around advice proceed into runPostDomainUpgradeRules_aroundBody30, reading the
 * ImportTask, a CPUUID and the JoinPoint from state in that order, and returns null.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportTask$AjcClosure31 extends AroundClosure {
    public ImportTask$AjcClosure31(Object[] args) {
        super(args);
    }

    public Object run(Object[] _state) {
        Object[] state = this.state;
        ImportTask.runPostDomainUpgradeRules_aroundBody30((ImportTask) state[0], (CPUUID) state[1], (JoinPoint) state[2]);
        return null;
    }
}
