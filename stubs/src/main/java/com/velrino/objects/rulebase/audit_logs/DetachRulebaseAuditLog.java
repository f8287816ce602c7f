/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.rulebase.audit_logs;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;

public class DetachRulebaseAuditLog extends AbstractConfigChangeAuditLog {

    private CPUUID rulebaseId;
    private CPUUID parentRuleId;
    private CPUUID childRulebaseId;
    private String fieldName;

    public CPUUID getRulebaseId() {
        return rulebaseId;
    }

    public void setRulebaseId(CPUUID rulebaseId) {
        this.rulebaseId = rulebaseId;
    }

    public CPUUID getParentRuleId() {
        return parentRuleId;
    }

    public void setParentRuleId(CPUUID parentRuleId) {
        this.parentRuleId = parentRuleId;
    }

    public CPUUID getChildRulebaseId() {
        return childRulebaseId;
    }

    public void setChildRulebaseId(CPUUID childRulebaseId) {
        this.childRulebaseId = childRulebaseId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
