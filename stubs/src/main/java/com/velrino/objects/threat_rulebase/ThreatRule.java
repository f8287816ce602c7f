/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.threat_rulebase;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.objects.rulebase.RulebaseRule;

public class ThreatRule extends RulebaseRule {

    private CPUUID exceptions;
    private boolean parentRuleForDomainPolicy;

    public CPUUID getExceptions() {
        return exceptions;
    }

    public void setExceptions(CPUUID exceptions) {
        this.exceptions = exceptions;
    }

    public boolean isParentRuleForDomainPolicy() {
        return parentRuleForDomainPolicy;
    }

    public void setParentRuleForDomainPolicy(boolean parentRuleForDomainPolicy) {
        this.parentRuleForDomainPolicy = parentRuleForDomainPolicy;
    }
}
