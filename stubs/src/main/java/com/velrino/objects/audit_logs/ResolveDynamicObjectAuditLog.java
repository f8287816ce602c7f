/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.audit_logs;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;

public class ResolveDynamicObjectAuditLog extends AbstractConfigChangeAuditLog {

    private CPUUID dynamicObjId;
    private CPUUID actualObjId;
    private boolean overrideIfExists;

    public CPUUID getDynamicObjId() {
        return dynamicObjId;
    }

    public void setDynamicObjId(CPUUID dynamicObjId) {
        this.dynamicObjId = dynamicObjId;
    }

    public CPUUID getActualObjId() {
        return actualObjId;
    }

    public void setActualObjId(CPUUID actualObjId) {
        this.actualObjId = actualObjId;
    }

    public boolean isOverrideIfExists() {
        return overrideIfExists;
    }

    public void setOverrideIfExists(boolean overrideIfExists) {
        this.overrideIfExists = overrideIfExists;
    }
}
