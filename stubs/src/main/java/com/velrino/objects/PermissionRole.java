/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;

import java.util.HashSet;
import java.util.Set;

public class PermissionRole extends DleObject {

    private CPUUID baseRole;
    private Set<CPUUID> permissionRolePrimitives = new HashSet<CPUUID>();

    public CPUUID getBaseRole() {
        return baseRole;
    }

    public void setBaseRole(CPUUID baseRole) {
        this.baseRole = baseRole;
    }

    public Set<CPUUID> getPermissionRolePrimitives() {
        return permissionRolePrimitives;
    }

    public void setPermissionRolePrimitives(Set<CPUUID> permissionRolePrimitives) {
        this.permissionRolePrimitives = permissionRolePrimitives;
    }
}
