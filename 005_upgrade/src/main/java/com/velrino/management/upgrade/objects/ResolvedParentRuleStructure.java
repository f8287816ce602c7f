/*
 * Records one resolved placement: the uid of a local policy, a domain placeholder uid and the
 * global RulebaseRule that the policy's rules sit under. UpgradeAssignPolicyParameter builds these
 * through the three-argument constructor and keeps them in a list.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.objects.rulebase.RulebaseRule;

/**
 * A rule of a local policy and the global rule it is placed under.
 */
public class ResolvedParentRuleStructure {

    private CPUUID policyId;
    private CPUUID domainPlaceHolder;
    private RulebaseRule parentRule;

    /**
     * Leaves all three fields null until the setters fill them.
     */
    public ResolvedParentRuleStructure() {
    }

    public ResolvedParentRuleStructure(CPUUID policyId, CPUUID domainPlaceHolder, RulebaseRule parentRule) {
        this.policyId = policyId;
        this.domainPlaceHolder = domainPlaceHolder;
        this.parentRule = parentRule;
    }

    public CPUUID getPolicyId() {
        return policyId;
    }

    public void setPolicyId(CPUUID policyId) {
        this.policyId = policyId;
    }

    public CPUUID getDomainPlaceHolder() {
        return domainPlaceHolder;
    }

    public void setDomainPlaceHolder(CPUUID domainPlaceHolder) {
        this.domainPlaceHolder = domainPlaceHolder;
    }

    public RulebaseRule getParentRule() {
        return parentRule;
    }

    public void setParentRule(RulebaseRule parentRule) {
        this.parentRule = parentRule;
    }
}
