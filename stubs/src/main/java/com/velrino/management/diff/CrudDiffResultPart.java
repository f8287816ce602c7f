/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.diff;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.diff.DiffInputData;
import com.velrino.management.coresvc.diff.PartialAuditLogData;
import com.velrino.management.coresvc.diff.PartialObject;
import com.velrino.management.object_store.ObjectStoreSessionImpl;

import java.util.LinkedHashSet;
import java.util.Set;

/** The objects created, changed and deleted between two sessions, from the change records. */
public class CrudDiffResultPart {

    private final Set<CPUUID> newObjectsIds = new LinkedHashSet<>();
    private final Set<CPUUID> changedObjectsIds = new LinkedHashSet<>();
    private final Set<CPUUID> deletedObjectsIds = new LinkedHashSet<>();

    public CrudDiffResultPart(DiffInputData data) {
        if (!(data instanceof PartialAuditLogData)) {
            return;
        }
        for (PartialObject record : ((PartialAuditLogData) data).getPartialAuditLogs()) {
            CPUUID id = (CPUUID) record.getField(ObjectStoreSessionImpl.CHANGE_OBJ_ID);
            Object change = record.getField(ObjectStoreSessionImpl.CHANGE_KIND);
            if (change == ObjectStoreSessionImpl.Change.DELETED) {
                if (!newObjectsIds.remove(id)) {
                    deletedObjectsIds.add(id);
                }
                changedObjectsIds.remove(id);
            } else if (change == ObjectStoreSessionImpl.Change.CREATED) {
                if (deletedObjectsIds.remove(id)) {
                    changedObjectsIds.add(id);
                } else {
                    newObjectsIds.add(id);
                }
            } else if (!newObjectsIds.contains(id)) {
                changedObjectsIds.add(id);
            }
        }
    }

    public Set<CPUUID> getNewObjectsIds() {
        return newObjectsIds;
    }

    public Set<CPUUID> getChangedObjectsIds() {
        return changedObjectsIds;
    }

    public Set<CPUUID> getDeletedObjectsIds() {
        return deletedObjectsIds;
    }
}
