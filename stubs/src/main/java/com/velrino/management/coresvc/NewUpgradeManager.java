/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.sun.tools.javac.util.Pair;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.object_store.ObjectStoreSessionImpl;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's side of an upgrade: its version, the work sessions an upgrade opens and publishes, and the
 * creators of the objects an import replays. The version is the bean property {@code serverVersion}, else the
 * system property {@code host.server.version}.
 */
public class NewUpgradeManager {

    private ObjectStoreSessionImpl objectStoreSession;
    private WorkSessionMgmtSvc workSessionMgmtSvc;
    private String serverVersion;
    private final Map<CPUUID, Pair<String, Date>> objectToCreatorMap = new ConcurrentHashMap<>();

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public void setWorkSessionMgmtSvc(WorkSessionMgmtSvc workSessionMgmtSvc) {
        this.workSessionMgmtSvc = workSessionMgmtSvc;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    public String getServerVersion() {
        return serverVersion != null ? serverVersion : System.getProperty("host.server.version");
    }

    /** Opens a new work session in the current domain and returns its id. */
    public CPUUID startNewSession(String applicationName) {
        return workSessionMgmtSvc.startWorkSession(objectStoreSession.getCurrentDomain(), applicationName).getObjId();
    }

    /** Locks are not needed by the in-memory store. */
    public void lockSession(CPUUID domainId, CPUUID sessionId) {
    }

    public void publishSession(CPUUID domainId, CPUUID sessionId) {
        WorkSession session = workSessionMgmtSvc.getWorkSession(sessionId);
        if (session != null) {
            workSessionMgmtSvc.publish(session);
        }
    }

    public Map<CPUUID, Pair<String, Date>> getObjectToCreatorMap() {
        return objectToCreatorMap;
    }

    public void clearObjectToCreatorMap() {
        objectToCreatorMap.clear();
    }
}
