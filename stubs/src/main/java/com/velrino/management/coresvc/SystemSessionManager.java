/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.object_store.ObjectStoreSessionImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * System-administrator sessions: each activation hands back a fresh session id and may switch the current
 * domain; its deactivation switches back to the domain that was current before it.
 */
public class SystemSessionManager {

    private ObjectStoreSessionImpl objectStoreSession;
    private final Map<String, CPUUID> domainBefore = new LinkedHashMap<>();

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    /** A session in the current domain. */
    public synchronized String activateAdminSession() {
        return activateAdminSession(objectStoreSession.getCurrentDomain());
    }

    public synchronized String activateAdminSession(CPUUID domainId) {
        String sessionId = CPUUID.randomCPUUID().toString();
        domainBefore.put(sessionId, objectStoreSession.switchDomain(domainId));
        return sessionId;
    }

    public synchronized void deactivateAdminSession(String sessionId) {
        if (domainBefore.containsKey(sessionId)) {
            objectStoreSession.switchDomain(domainBefore.remove(sessionId));
        }
    }

    /** Deactivates the session activated last. */
    public synchronized void deactivateAdminSession() {
        List<String> active = new ArrayList<>(domainBefore.keySet());
        if (!active.isEmpty()) {
            deactivateAdminSession(active.get(active.size() - 1));
        }
    }
}
