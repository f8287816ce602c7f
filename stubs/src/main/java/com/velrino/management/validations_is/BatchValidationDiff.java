/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.validations_is;

import com.velrino.infrastructure.types.CPUUID;

import java.util.Set;

/** The objects that a batch of changes touched, for validating them together when the batch ends. */
public class BatchValidationDiff {

    private final Set<CPUUID> changedObjects;
    private final Set<CPUUID> createdObjects;
    private final Set<CPUUID> deletedObjects;

    public BatchValidationDiff(Set<CPUUID> changedObjects, Set<CPUUID> createdObjects, Set<CPUUID> deletedObjects) {
        this.changedObjects = changedObjects;
        this.createdObjects = createdObjects;
        this.deletedObjects = deletedObjects;
    }

    public Set<CPUUID> getChangedObjects() {
        return changedObjects;
    }

    public Set<CPUUID> getCreatedObjects() {
        return createdObjects;
    }

    public Set<CPUUID> getDeletedObjects() {
        return deletedObjects;
    }
}
