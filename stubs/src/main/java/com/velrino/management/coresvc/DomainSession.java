/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.object_store.ObjectStoreSessionImpl;

/** The domain of the current session. */
public class DomainSession {

    private ObjectStoreSessionImpl objectStoreSession;

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public CPUUID getObjectStoreDomainId() {
        return objectStoreSession.getCurrentDomain();
    }
}
