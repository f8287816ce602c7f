/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes.dummy;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;

public class CpmiUser extends DleObject {
    private CPUUID administratorProfile;

    public CPUUID getAdministratorProfile() {
        return administratorProfile;
    }

    public void setAdministratorProfile(CPUUID administratorProfile) {
        this.administratorProfile = administratorProfile;
    }
}
