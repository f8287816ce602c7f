/*
 * Per-domain counterpart of the post upgrade rule: in the post domain phase, after the global
 * domain assignment rule, it fixes threat policy template objects for the one domain that the
 * environment is currently processing. The work is done in applyAction, which overrides a method
 * of UpgradeSystemPostDomainRule.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.management.coresvc.PartiallyUpgradedSvc;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.ngmImport.UpgradeSystemPostDomainRule;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.threat.ThreatPolicyTemplate;

@RunPost(phase=RunPost.RunPostPhase.POST_DOMAIN)
@RunAfter(types = {GlobalDomainAssignmentObjectUpgradeRule.class})
public class ThreatPolicyTemplateUpgradeRule extends UpgradeSystemPostDomainRule {
    private PartiallyUpgradedSvc partiallyUpgradedSvc;

    public void setPartiallyUpgradedSvc(PartiallyUpgradedSvc partiallyUpgradedSvc) {
        this.partiallyUpgradedSvc = partiallyUpgradedSvc;
    }

    @Override
    public UpgradeRuleAction applyAction(UpgradeEnvironment environment) {
        // Unlike the post upgrade variant there is no emptiness check: the current domain is
        // always passed, and UPGRADE is returned unless the service throws.
        partiallyUpgradedSvc.fixPolicyTemplateObjectsForDomain(environment.getCurrDomain(), ThreatPolicyTemplate.class);
        return UpgradeRuleAction.UPGRADE;
    }
}
