/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.ngm_api;

import com.velrino.infrastructure.types.CPUUID;

/** Base of every stored object: identified by its objId inside the domain domainId. */
public class DleObject extends DleObjectBase {

    private static final long serialVersionUID = 1L;

    private CPUUID objId;
    private CPUUID domainId;
    private String name;
    private CPUUID folder;
    private CPUUID checkPointObjId;

    public CPUUID getObjId() {
        return objId;
    }

    public void setObjId(CPUUID objId) {
        this.objId = objId;
    }

    public CPUUID getDomainId() {
        return domainId;
    }

    public void setDomainId(CPUUID domainId) {
        this.domainId = domainId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CPUUID getFolder() {
        return folder;
    }

    public void setFolder(CPUUID folder) {
        this.folder = folder;
    }

    /**
     * The fixed id of the object when it is one of the objects every server is shipped with, else
     * null.
     */
    public CPUUID getCheckPointObjId() {
        return checkPointObjId;
    }

    public void setCheckPointObjId(CPUUID checkPointObjId) {
        this.checkPointObjId = checkPointObjId;
    }

    /** Gives the object a new random id (as for a copy that is stored beside the original). */
    public void createUid() {
        this.objId = CPUUID.randomCPUUID();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        CPUUID otherId = ((DleObject) o).objId;
        return objId != null && objId.equals(otherId);
    }

    @Override
    public int hashCode() {
        return objId != null ? objId.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + objId + ", " + name + "]";
    }
}
