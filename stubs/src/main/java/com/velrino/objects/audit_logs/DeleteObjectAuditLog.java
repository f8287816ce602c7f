/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.audit_logs;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;

public class DeleteObjectAuditLog extends AbstractConfigChangeAuditLog {

    private CPUUID targetObjId;
    private String applicationName;

    public CPUUID getTargetObjId() {
        return targetObjId;
    }

    public void setTargetObjId(CPUUID targetObjId) {
        this.targetObjId = targetObjId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }
}
