/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;

public class CloudApplication extends DleObject {

    private CloudAppStatus cloudAppStatus;
    private CPUUID onPremUniqueId;

    public CloudAppStatus getCloudAppStatus() {
        return cloudAppStatus;
    }

    public void setCloudAppStatus(CloudAppStatus cloudAppStatus) {
        this.cloudAppStatus = cloudAppStatus;
    }

    public CPUUID getOnPremUniqueId() {
        return onPremUniqueId;
    }

    public void setOnPremUniqueId(CPUUID onPremUniqueId) {
        this.onPremUniqueId = onPremUniqueId;
    }

    /** The connection state of a cloud application. */
    public enum CloudAppStatus {
        CONNECTED, DISABLED
    }
}
