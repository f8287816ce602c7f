/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.rulebase.audit_logs;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;
import com.velrino.objects.rulebase.RulebaseEntity;

public class ResolveAuditLog extends AbstractConfigChangeAuditLog {

    private CPUUID placeHolderId;
    private CPUUID policyId;
    private RulebaseEntity rulebaseEntity;

    public CPUUID getPlaceHolderId() {
        return placeHolderId;
    }

    public void setPlaceHolderId(CPUUID placeHolderId) {
        this.placeHolderId = placeHolderId;
    }

    public CPUUID getPolicyId() {
        return policyId;
    }

    public void setPolicyId(CPUUID policyId) {
        this.policyId = policyId;
    }

    public RulebaseEntity getRulebaseEntity() {
        return rulebaseEntity;
    }

    public void setRulebaseEntity(RulebaseEntity rulebaseEntity) {
        this.rulebaseEntity = rulebaseEntity;
    }
}
