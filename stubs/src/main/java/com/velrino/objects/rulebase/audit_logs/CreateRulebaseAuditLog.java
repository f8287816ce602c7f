/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.rulebase.audit_logs;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;
import com.velrino.objects.rulebase.OrderedRulebase;

public class CreateRulebaseAuditLog extends AbstractConfigChangeAuditLog {

    private OrderedRulebase rulebaseObject;
    private CPUUID rootSectionId;

    public OrderedRulebase getRulebaseObject() {
        return rulebaseObject;
    }

    public void setRulebaseObject(OrderedRulebase rulebaseObject) {
        this.rulebaseObject = rulebaseObject;
    }

    public CPUUID getRootSectionId() {
        return rootSectionId;
    }

    public void setRootSectionId(CPUUID rootSectionId) {
        this.rootSectionId = rootSectionId;
    }
}
