/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.ngm_api;

import com.velrino.infrastructure.types.CPUUID;

/** A copy of an object of one domain kept in another domain. */
public class MirrorObject extends DleObject {

    private static final long serialVersionUID = 1L;

    private CPUUID originalObjId;
    private CPUUID originalDomainId;

    public CPUUID getOriginalObjId() {
        return originalObjId;
    }

    public void setOriginalObjId(CPUUID originalObjId) {
        this.originalObjId = originalObjId;
    }

    public CPUUID getOriginalDomainId() {
        return originalDomainId;
    }

    public void setOriginalDomainId(CPUUID originalDomainId) {
        this.originalDomainId = originalDomainId;
    }
}
