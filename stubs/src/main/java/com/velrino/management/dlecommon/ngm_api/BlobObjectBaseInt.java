/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.ngm_api;

import com.velrino.infrastructure.types.CPUUID;

/** An object stored as a whole in one blob. */
public interface BlobObjectBaseInt {

    CPUUID getFolder();

    void setFolder(CPUUID folder);
}
