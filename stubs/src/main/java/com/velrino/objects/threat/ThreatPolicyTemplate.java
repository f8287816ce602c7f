/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.threat;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;

public class ThreatPolicyTemplate extends DleObject {

    private CPUUID assignmentId;

    public CPUUID getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(CPUUID assignmentId) {
        this.assignmentId = assignmentId;
    }
}
