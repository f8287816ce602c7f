/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;

public class MDPermissionRole extends DleObject {

    private CPUUID entireSystemRole;

    public CPUUID getEntireSystemRole() {
        return entireSystemRole;
    }

    public void setEntireSystemRole(CPUUID entireSystemRole) {
        this.entireSystemRole = entireSystemRole;
    }
}
