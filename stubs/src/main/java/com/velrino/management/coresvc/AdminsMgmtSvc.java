/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.management.object_store.ObjectStoreSessionImpl;
import com.velrino.objects.UserBase;

/** Administrators: an update stores the administrator (the stand-in keeps no separate legacy record of it). */
public class AdminsMgmtSvc {

    private ObjectStoreSessionImpl objectStoreSession;

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public void updatePv1Administrator(UserBase user, boolean notify) {
        objectStoreSession.add(user);
    }
}
