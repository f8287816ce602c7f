/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.ngm_api;

import com.velrino.infrastructure.types.CPUUID;

/** A file object of the server; fileId names its stored content. */
public class CheckPointFile extends DleObject {

    private static final long serialVersionUID = 1L;

    private CPUUID fileId;

    public CPUUID getFileId() {
        return fileId;
    }

    public void setFileId(CPUUID fileId) {
        this.fileId = fileId;
    }
}
