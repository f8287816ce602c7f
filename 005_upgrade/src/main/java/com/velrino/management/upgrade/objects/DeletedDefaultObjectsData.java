/*
 * Holds the uids of the default objects deleted in a domain as an extra data import result. The
 * list starts empty.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;

import java.util.ArrayList;
import java.util.List;

/**
 * The default objects that were deleted in a domain.
 */
public class DeletedDefaultObjectsData implements ExtraDataObject {

    private List<CPUUID> deletedDefaultObjects = new ArrayList<CPUUID>();

    public List<CPUUID> getDeletedDefaultObjects() {
        return deletedDefaultObjects;
    }

    /**
     * Keeps the caller's list reference, null included, in place of the initial empty list.
     */
    public void setDeletedDefaultObjects(List<CPUUID> deletedDefaultObjects) {
        this.deletedDefaultObjects = deletedDefaultObjects;
    }
}
