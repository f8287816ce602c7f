/*
 * In the post upgrade phase, after the global domain assignment post upgrade rule, asks the
 * partially upgraded service to fix threat policy template objects for all active domains in a
 * single call. The work is done in applyAction, which overrides a method of
 * UpgradeSystemPostDomainRule.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.management.coresvc.PartiallyUpgradedSvc;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.ngmImport.UpgradeSystemPostDomainRule;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.threat.ThreatPolicyTemplate;

import java.util.Set;

@RunPost(phase=RunPost.RunPostPhase.POST_UPGRADE)
@RunAfter(types = {GlobalDomainAssignmentObjectPostUpgradeRule.class})
public class ThreatPolicyTemplatePostUpgradeRule extends UpgradeSystemPostDomainRule {
    private PartiallyUpgradedSvc partiallyUpgradedSvc;

    public void setPartiallyUpgradedSvc(PartiallyUpgradedSvc partiallyUpgradedSvc) {
        this.partiallyUpgradedSvc = partiallyUpgradedSvc;
    }

    @Override
    public UpgradeRuleAction applyAction(UpgradeEnvironment environment) {
        //get all active domains
        Set activeDomainUids =  environment.getActiveDomains().keySet();
        // The service is called only when at least one active domain exists; with none, the rule
        // goes straight to returning UPGRADE.
        if (activeDomainUids != null && !activeDomainUids.isEmpty()) {
            partiallyUpgradedSvc.fixPolicyTemplateObjectsForDomains(activeDomainUids, ThreatPolicyTemplate.class);
        }
        return UpgradeRuleAction.UPGRADE;
    }
}
