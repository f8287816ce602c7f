/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.dlecommon.ngm_api.DomainWorkSession;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.mgmt_blade.objects.GlobalDomainAssignment;
import com.velrino.management.object_store.ObjectStoreSessionImpl;

import java.util.Collections;
import java.util.HashSet;

/**
 * Work sessions kept as {@link WorkSession} objects of the store. A new session is open and is the current
 * session of its thread; publishing closes it (it is then no longer OPEN) and moves its domain's version on.
 */
public class WorkSessionMgmtSvc {

    private ObjectStoreSessionImpl objectStoreSession;
    private volatile boolean internalRevision;

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    /** Opens a new work session in the domain and makes it the current one. */
    public WorkSession startWorkSession(CPUUID domainId, String applicationName) {
        WorkSession session = new WorkSession();
        session.setObjId(CPUUID.randomCPUUID());
        session.setDomainId(domainId);
        session.setApplicationName(applicationName);
        session.setState(WorkSession.State.OPEN);
        session.setDomainIds(new HashSet<>(Collections.singleton(domainId)));
        DomainWorkSession domainSession = new DomainWorkSession();
        domainSession.setObjId(CPUUID.randomCPUUID());
        domainSession.setDomainId(domainId);
        domainSession.setWorkSessionId(session.getObjId());
        domainSession.setDleDomainId(domainId);
        domainSession.setSessionVersion(objectStoreSession.getDomainVersion(domainId));
        session.getDomainWorkSessions().add(domainSession);
        objectStoreSession.add(session);
        objectStoreSession.beginSession(session.getObjId());
        return session;
    }

    public WorkSession getWorkSession(CPUUID workSessionId) {
        DleObject o = objectStoreSession.find(workSessionId);
        return o instanceof WorkSession ? (WorkSession) o : null;
    }

    /** The version the domain had in that work session (null when the session does not hold the domain). */
    public Integer getDomainVersionByWorkSessionId(CPUUID workSessionId, CPUUID domainId) {
        WorkSession session = getWorkSession(workSessionId);
        if (session != null) {
            for (DomainWorkSession domainSession : session.getDomainWorkSessions()) {
                if (domainId.equals(domainSession.getDleDomainId())) {
                    return domainSession.getSessionVersion();
                }
            }
        }
        return null;
    }

    /** The global work session assigned last to the domain, or null. */
    public WorkSession getLatestAssignedWorkSession(CPUUID domainId) {
        WorkSession latest = null;
        for (GlobalDomainAssignment assignment : objectStoreSession.allOfClass(GlobalDomainAssignment.class)) {
            if (domainId.equals(assignment.getAssignedDomain()) && getWorkSession(assignment.getGlobalWorkSessionId()) != null) {
                latest = getWorkSession(assignment.getGlobalWorkSessionId());
            }
        }
        return latest;
    }

    public void updateWorkSessionAfterBackup(WorkSession workSession, String description) {
        workSession.setComments(description);
        objectStoreSession.add(workSession);
    }

    /** Marks the revisions made from now on as internal (not shown to administrators). */
    public void setInternalRevision(boolean internalRevision) {
        this.internalRevision = internalRevision;
    }

    /** Publishes the current work session. */
    public void publish(boolean force, Object publishRequest, boolean waitForCompletion) {
        WorkSession session = getWorkSession(objectStoreSession.getCurrentSession());
        if (session != null) {
            publish(session);
        }
    }

    /** Tags the current work session with the label, publishes it when asked, and returns it. */
    public WorkSession tagRevisionWithReturn(TagRevisionRequest request) {
        WorkSession session = getWorkSession(objectStoreSession.getCurrentSession());
        if (session == null) {
            session = startWorkSession(objectStoreSession.getCurrentDomain(), null);
        }
        session.setComments(request.getLabel());
        if (request.isPublish()) {
            publish(session);
        }
        return session;
    }

    /** Closes the session and moves the versions of its domains on. */
    public void publish(WorkSession session) {
        session.setState(null);
        for (CPUUID domainId : session.getDomainIds()) {
            CPUUID previous = objectStoreSession.switchDomain(domainId);
            objectStoreSession.incCurrentDomainVersion();
            objectStoreSession.switchDomain(previous);
        }
        objectStoreSession.add(session);
    }
}
