/*
 * Extends the base assignment parameter with an ordered list of resolved parent rules.
 * addResolvedParentRule wraps its three arguments in a ResolvedParentRuleStructure and appends it,
 * with no duplicate check, so two calls with the same arguments store two entries.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.objects.rulebase.RulebaseRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Global domain assignment parameter of the policy providers: the global rules that the rules of
 * the local policies are placed under.
 */
public class UpgradeAssignPolicyParameter extends UpgradeAssignGlobalDomainParameter {

    /**
     * Starts empty; after setResolvedParentRulesList(null), a later addResolvedParentRule throws
     * NullPointerException.
     */
    private List<ResolvedParentRuleStructure> resolvedParentRulesList = new ArrayList<ResolvedParentRuleStructure>();

    public UpgradeAssignPolicyParameter() {
    }

    public UpgradeAssignPolicyParameter(String globalDomainAssignmentProviderClassName) {
        super(globalDomainAssignmentProviderClassName);
    }

    public void addResolvedParentRule(CPUUID policyId, CPUUID domainPlaceHolder, RulebaseRule parentRule) {
        resolvedParentRulesList.add(new ResolvedParentRuleStructure(policyId, domainPlaceHolder, parentRule));
    }

    public List<ResolvedParentRuleStructure> getResolvedParentRulesList() {
        return resolvedParentRulesList;
    }

    public void setResolvedParentRulesList(List<ResolvedParentRuleStructure> resolvedParentRulesList) {
        this.resolvedParentRulesList = resolvedParentRulesList;
    }
}
