/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.audit_logs;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;

import java.util.ArrayList;
import java.util.List;

public class DeleteObjectsAuditLog extends AbstractConfigChangeAuditLog {

    private List<CPUUID> targetObjIds = new ArrayList<CPUUID>();

    public List<CPUUID> getTargetObjIds() {
        return targetObjIds;
    }

    public void setTargetObjIds(List<CPUUID> targetObjIds) {
        this.targetObjIds = targetObjIds;
    }
}
