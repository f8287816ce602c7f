/*
 * Lets AspectJ around advice proceed into runPostDomainUpgradeRules_aroundBody32, reading the
 * ImportTask, a CPUUID and the JoinPoint from state in that order, and returns null.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportTask$AjcClosure33 extends AroundClosure {
    public ImportTask$AjcClosure33(Object[] args) {
        super(args);
    }

    public Object run(Object[] _state) {
        Object[] state = this.state;
        ImportTask.runPostDomainUpgradeRules_aroundBody32((ImportTask) state[0], (CPUUID) state[1], (JoinPoint) state[2]);
        return null;
    }
}
