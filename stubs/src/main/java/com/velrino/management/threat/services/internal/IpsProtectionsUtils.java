/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.threat.services.internal;

import com.velrino.management.ips_classes.dle.db_index_entities.DbIndexSdTopicPerProfileDynamic;
import com.velrino.management.object_store.ObjectStoreSessionImpl;

import java.util.List;

/** Reads the IPS protections index of the current domain from the store. */
public class IpsProtectionsUtils {

    private ObjectStoreSessionImpl objectStoreSession;

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public List<DbIndexSdTopicPerProfileDynamic> queryAllDynamicSdTopics() {
        return objectStoreSession.visibleOfClass(DbIndexSdTopicPerProfileDynamic.class);
    }
}
