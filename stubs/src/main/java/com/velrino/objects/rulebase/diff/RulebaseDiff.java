/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.rulebase.diff;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.RulebaseCrudSvc;

/** The changes of one rulebase between two sessions. */
public class RulebaseDiff {

    private CPUUID rulebaseId;
    private RulebaseCrudSvc.RulebaseOperation operation;
    private RulebaseEntityDiff rootSection;

    public CPUUID getRulebaseId() {
        return rulebaseId;
    }

    public void setRulebaseId(CPUUID rulebaseId) {
        this.rulebaseId = rulebaseId;
    }

    public RulebaseCrudSvc.RulebaseOperation getOperation() {
        return operation;
    }

    public void setOperation(RulebaseCrudSvc.RulebaseOperation operation) {
        this.operation = operation;
    }

    public RulebaseEntityDiff getRootSection() {
        return rootSection;
    }

    public void setRootSection(RulebaseEntityDiff rootSection) {
        this.rootSection = rootSection;
    }
}
