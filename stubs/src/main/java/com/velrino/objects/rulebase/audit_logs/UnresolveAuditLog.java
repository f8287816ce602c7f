/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.rulebase.audit_logs;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;

public class UnresolveAuditLog extends AbstractConfigChangeAuditLog {

    private CPUUID rulebaseId;
    private CPUUID entityId;

    public CPUUID getRulebaseId() {
        return rulebaseId;
    }

    public void setRulebaseId(CPUUID rulebaseId) {
        this.rulebaseId = rulebaseId;
    }

    public CPUUID getEntityId() {
        return entityId;
    }

    public void setEntityId(CPUUID entityId) {
        this.entityId = entityId;
    }
}
