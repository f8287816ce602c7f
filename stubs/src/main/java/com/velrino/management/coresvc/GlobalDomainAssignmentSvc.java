/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DomainWorkSession;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.mgmt_blade.objects.GlobalDomainAssignment;
import com.velrino.management.object_store.ObjectStoreSessionImpl;

import java.util.LinkedHashMap;
import java.util.Map;

/** Answers about the global domains assigned to domains, from the {@link GlobalDomainAssignment} objects of the store. */
public class GlobalDomainAssignmentSvc {

    private ObjectStoreSessionImpl objectStoreSession;

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    /** Global domain to its assigned work session, for the domain. */
    public Map<CPUUID, CPUUID> getGlobalDomainsWorkSessionsByDomainId(CPUUID domainId) {
        Map<CPUUID, CPUUID> result = new LinkedHashMap<>();
        for (GlobalDomainAssignment assignment : objectStoreSession.allOfClass(GlobalDomainAssignment.class)) {
            if (domainId.equals(assignment.getAssignedDomain())) {
                result.put(assignment.getGlobalDomain(), assignment.getGlobalWorkSessionId());
            }
        }
        return result;
    }

    /** Assigned domain to the global domain's work session assigned to it, for the global domain. */
    public Map<CPUUID, CPUUID> getCurrentDomainWorkSessionsByAssignedDomains(CPUUID globalDomainId) {
        Map<CPUUID, CPUUID> result = new LinkedHashMap<>();
        for (GlobalDomainAssignment assignment : objectStoreSession.allOfClass(GlobalDomainAssignment.class)) {
            if (globalDomainId.equals(assignment.getGlobalDomain())) {
                result.put(assignment.getAssignedDomain(), assignment.getGlobalWorkSessionId());
            }
        }
        return result;
    }

    /** The work session of the global domain that is assigned to the domain, or null. */
    public CPUUID getPeerDomainSessionId(CPUUID domainId, CPUUID globalDomainId) {
        return getGlobalDomainsWorkSessionsByDomainId(domainId).get(globalDomainId);
    }

    /** The version the peer domain has in that work session (-1 when the store does not know it). */
    public int getPeerDomainVersionPerSessionId(CPUUID peerDomainId, CPUUID sessionId) {
        if (objectStoreSession.find(sessionId) instanceof WorkSession) {
            for (DomainWorkSession domainSession : ((WorkSession) objectStoreSession.find(sessionId)).getDomainWorkSessions()) {
                if (peerDomainId.equals(domainSession.getDleDomainId())) {
                    return domainSession.getSessionVersion();
                }
            }
        }
        for (GlobalDomainAssignment assignment : objectStoreSession.allOfClass(GlobalDomainAssignment.class)) {
            if (peerDomainId.equals(assignment.getGlobalDomain()) && sessionId.equals(assignment.getGlobalWorkSessionId())) {
                return assignment.getGlobalDomainVersionId();
            }
        }
        return -1;
    }
}
