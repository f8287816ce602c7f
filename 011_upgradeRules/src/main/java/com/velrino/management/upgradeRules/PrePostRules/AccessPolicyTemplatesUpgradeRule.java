/*
 * In the POST_DOMAIN phase, after GlobalDomainAssignmentObjectUpgradeRule, this rule repairs the
 * access policy template objects of the domain being upgraded, using the injected
 * PartiallyUpgradedSvc, and always returns UPGRADE.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.management.access.objects.access.AccessPolicyTemplate;
import com.velrino.management.coresvc.PartiallyUpgradedSvc;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.ngmImport.UpgradeSystemPostDomainRule;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

@RunPost(phase = RunPost.RunPostPhase.POST_DOMAIN)
@RunAfter(types = {GlobalDomainAssignmentObjectUpgradeRule.class})
public class AccessPolicyTemplatesUpgradeRule extends UpgradeSystemPostDomainRule {

    private PartiallyUpgradedSvc partiallyUpgradedSvc;

    public void setPartiallyUpgradedSvc(PartiallyUpgradedSvc partiallyUpgradedSvc) {
        this.partiallyUpgradedSvc = partiallyUpgradedSvc;
    }

    @Override
    public UpgradeRuleAction applyAction(UpgradeEnvironment env) {
        // Each call handles only the domain that env reports as current, unlike the post-upgrade
        // rule, which handles all active domains together.
        partiallyUpgradedSvc.fixPolicyTemplateObjectsForDomain(env.getCurrDomain(), AccessPolicyTemplate.class);
        return UpgradeRuleAction.UPGRADE;
    }

}
