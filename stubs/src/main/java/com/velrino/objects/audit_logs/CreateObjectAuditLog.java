/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.audit_logs;

import com.velrino.infrastructure.types.CPUUID;

public class CreateObjectAuditLog extends AbstractCreateOrUpdateObjectAuditLog {

    private CPUUID targetObjId;

    public CPUUID getTargetObjId() {
        return targetObjId;
    }

    public void setTargetObjId(CPUUID targetObjId) {
        this.targetObjId = targetObjId;
    }
}
