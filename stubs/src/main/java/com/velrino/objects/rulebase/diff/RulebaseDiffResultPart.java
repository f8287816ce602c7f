/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.rulebase.diff;

import com.velrino.infrastructure.types.CPUUID;

import java.util.LinkedHashMap;
import java.util.Map;

/** The rulebase part of a diff result: one RulebaseDiff per rulebase id. */
public class RulebaseDiffResultPart {

    private Map<CPUUID, RulebaseDiff> rulebaseDiff = new LinkedHashMap<CPUUID, RulebaseDiff>();

    public Map<CPUUID, RulebaseDiff> getRulebaseDiff() {
        return rulebaseDiff;
    }

    public void setRulebaseDiff(Map<CPUUID, RulebaseDiff> rulebaseDiff) {
        this.rulebaseDiff = rulebaseDiff;
    }
}
