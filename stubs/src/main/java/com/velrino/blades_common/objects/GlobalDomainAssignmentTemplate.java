/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.blades_common.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.CheckPointObject;

/** A template of the assignment of a global domain; assignmentId names the assignment. */
public class GlobalDomainAssignmentTemplate extends CheckPointObject {

    private static final long serialVersionUID = 1L;

    private CPUUID assignmentId;

    public CPUUID getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(CPUUID assignmentId) {
        this.assignmentId = assignmentId;
    }
}
