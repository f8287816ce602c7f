/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DomainWorkSession;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.object_store.ObjectStoreSessionImpl;

/** The part of a work session that belongs to one domain. */
public class DomainWorkSessionSvc {

    private ObjectStoreSessionImpl objectStoreSession;

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public DomainWorkSession getDomainWorkSessionByWorkSessionAndDomainId(CPUUID workSessionId, CPUUID domainId) {
        for (DomainWorkSession domainSession : objectStoreSession.visibleOfClass(DomainWorkSession.class)) {
            if (workSessionId.equals(domainSession.getWorkSessionId()) && domainId.equals(domainSession.getDleDomainId())) {
                return domainSession;
            }
        }
        if (objectStoreSession.find(workSessionId) instanceof WorkSession) {
            for (DomainWorkSession domainSession : ((WorkSession) objectStoreSession.find(workSessionId)).getDomainWorkSessions()) {
                if (domainId.equals(domainSession.getDleDomainId())) {
                    return domainSession;
                }
            }
        }
        return null;
    }
}
