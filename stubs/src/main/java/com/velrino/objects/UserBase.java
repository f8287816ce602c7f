/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;

import java.util.HashSet;
import java.util.Set;

public class UserBase extends DleObject {

    private CPUUID multiDomainRole;
    private Set<RoleToFolderAssignment> roleToFolderAssignments = new HashSet<RoleToFolderAssignment>();

    public CPUUID getMultiDomainRole() {
        return multiDomainRole;
    }

    public void setMultiDomainRole(CPUUID multiDomainRole) {
        this.multiDomainRole = multiDomainRole;
    }

    public Set<RoleToFolderAssignment> getRoleToFolderAssignments() {
        return roleToFolderAssignments;
    }

    public void setRoleToFolderAssignments(Set<RoleToFolderAssignment> roleToFolderAssignments) {
        this.roleToFolderAssignments = roleToFolderAssignments;
    }
}
