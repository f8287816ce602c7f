/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.access.objects.access;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;

/** Access policy template made by a global domain assignment. */
public class AccessPolicyTemplate extends DleObject {

    private static final long serialVersionUID = 1L;

    private CPUUID assignmentId;

    public CPUUID getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(CPUUID assignmentId) {
        this.assignmentId = assignmentId;
    }
}
