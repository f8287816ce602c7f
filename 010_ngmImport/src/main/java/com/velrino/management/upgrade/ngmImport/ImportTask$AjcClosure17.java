/*
 * Lets AspectJ around advice proceed into updateDomainServerUpgradeStatus_aroundBody16, reading
 * the ImportTask, three CPUUIDs, a String and the JoinPoint from state slots 0 to 5, and returns
 * null.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportTask$AjcClosure17 extends AroundClosure {
    public ImportTask$AjcClosure17(Object[] args) {
        super(args);
    }

    public Object run(Object[] _state) {
        Object[] state = this.state;
        ImportTask.updateDomainServerUpgradeStatus_aroundBody16((ImportTask) state[0], (CPUUID) state[1], (CPUUID) state[2], (CPUUID) state[3], (String) state[4], (JoinPoint) state[5]);
        return null;
    }
}
