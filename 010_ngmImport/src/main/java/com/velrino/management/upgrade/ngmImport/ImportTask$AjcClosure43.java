/*
 * Lets AspectJ around advice proceed into tagRevision_aroundBody42, reading the ImportTask,
 * WorkSession, DomainWorkSession, CPUUID and JoinPoint from state slots 0 to 4; the body is void,
 * so run returns null.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DomainWorkSession;
import com.velrino.management.dlecommon.ngm_api.WorkSession;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportTask$AjcClosure43 extends AroundClosure {
    public ImportTask$AjcClosure43(Object[] args) {
        super(args);
    }

    public Object run(Object[] _state) {
        Object[] state = this.state;
        ImportTask.tagRevision_aroundBody42((ImportTask) state[0], (WorkSession) state[1], (DomainWorkSession) state[2], (CPUUID) state[3], (JoinPoint) state[4]);
        return null;
    }
}
