/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.audit_logs;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;

public class UnresolveDynamicObjectAuditLog extends AbstractConfigChangeAuditLog {

    private CPUUID dynamicObjId;

    public CPUUID getDynamicObjId() {
        return dynamicObjId;
    }

    public void setDynamicObjId(CPUUID dynamicObjId) {
        this.dynamicObjId = dynamicObjId;
    }
}
