/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.access.dle.beans;

import com.velrino.management.access.objects.access.AppUpdateConfig;
import com.velrino.management.object_store.ObjectStoreSessionImpl;

import java.util.List;

/** Reads the application-update settings of the current domain from the store. */
public class AppiUpdateUtils {

    private ObjectStoreSessionImpl objectStoreSession;

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    /** The release of the application data that the current domain holds. */
    public String getLastModifiedRelease() {
        List<AppUpdateConfig> configs = objectStoreSession.visibleOfClass(AppUpdateConfig.class);
        if (configs.isEmpty()) {
            throw new IllegalStateException("no application-update settings in domain " + objectStoreSession.getCurrentDomain());
        }
        return configs.get(0).getLastModifiedRelease();
    }
}
