/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects;

import com.velrino.infrastructure.types.CPUUID;

public class FolderMirror extends Folder {

    private CPUUID originalDomainId;
    private CPUUID originalObjId;

    public CPUUID getOriginalDomainId() {
        return originalDomainId;
    }

    public void setOriginalDomainId(CPUUID originalDomainId) {
        this.originalDomainId = originalDomainId;
    }

    public CPUUID getOriginalObjId() {
        return originalObjId;
    }

    public void setOriginalObjId(CPUUID originalObjId) {
        this.originalObjId = originalObjId;
    }
}
