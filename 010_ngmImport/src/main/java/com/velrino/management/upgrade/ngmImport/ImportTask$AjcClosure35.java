/*
 * Lets AspectJ around advice proceed into upgradeDeltaRevision_aroundBody34, passing the
 * ImportTask, WorkSession, DomainWorkSession, File, a boolean, a CPUUID, a DomainServer and the
 * JoinPoint from state slots 0 to 7.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DomainWorkSession;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.mgmt_blade.objects.DomainServer;

import java.io.File;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ImportTask$AjcClosure35 extends AroundClosure {
    public ImportTask$AjcClosure35(Object[] args) {
        super(args);
    }

    public Object run(Object[] _state) {
        Object[] state = this.state;
        // Slot 4 holds the boolean as an object, so Conversions.booleanValue unboxes it; the other
        // slots are plain casts, and run returns null.
        ImportTask.upgradeDeltaRevision_aroundBody34((ImportTask) state[0], (WorkSession) state[1], (DomainWorkSession) state[2], (File) state[3], Conversions.booleanValue(state[4]), (CPUUID) state[5], (DomainServer) state[6], (JoinPoint) state[7]);
        return null;
    }
}
