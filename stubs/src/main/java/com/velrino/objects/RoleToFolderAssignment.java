/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;

import java.util.HashSet;
import java.util.Set;

public class RoleToFolderAssignment extends DleObject {

    private Set<CPUUID> folders = new HashSet<CPUUID>();
    private Set<CPUUID> permissionRoles = new HashSet<CPUUID>();

    public Set<CPUUID> getFolders() {
        return folders;
    }

    public void setFolders(Set<CPUUID> folders) {
        this.folders = folders;
    }

    public Set<CPUUID> getPermissionRoles() {
        return permissionRoles;
    }

    public void setPermissionRoles(Set<CPUUID> permissionRoles) {
        this.permissionRoles = permissionRoles;
    }
}
