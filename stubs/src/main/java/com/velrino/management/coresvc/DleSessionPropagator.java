/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.object_store.ObjectStoreSessionImpl;

/** The session of the current thread: its id and domain. */
public class DleSessionPropagator {

    private ObjectStoreSessionImpl objectStoreSession;
    private final InheritableThreadLocal<String> currentSessionId = new InheritableThreadLocal<>();

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public String getCurrentSessionId() {
        return currentSessionId.get();
    }

    /** Makes the given session current and returns the one that was. */
    public String setCurrentDleSessionId(String sessionId) {
        String previous = currentSessionId.get();
        currentSessionId.set(sessionId);
        return previous;
    }

    public CPUUID getCurrentDomainId() {
        return objectStoreSession.getCurrentDomain();
    }
}
