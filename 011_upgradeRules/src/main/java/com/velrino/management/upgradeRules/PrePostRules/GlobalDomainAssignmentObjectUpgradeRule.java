/*
 * Post-domain rule that asks PartiallyUpgradedSvc to fix the relevant global assignments of the
 * domain currently being upgraded, then returns UPGRADE. partiallyUpgradedSvc must be set through
 * its setter before applyAction runs.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.management.coresvc.PartiallyUpgradedSvc;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.ngmImport.UpgradeSystemPostDomainRule;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

@RunPost(phase = RunPost.RunPostPhase.POST_DOMAIN)
public class GlobalDomainAssignmentObjectUpgradeRule extends UpgradeSystemPostDomainRule
{
    private PartiallyUpgradedSvc partiallyUpgradedSvc;

    public void setPartiallyUpgradedSvc(PartiallyUpgradedSvc partiallyUpgradedSvc)
    {
        this.partiallyUpgradedSvc = partiallyUpgradedSvc;
    }

    public UpgradeRuleAction applyAction(UpgradeEnvironment upgradeEnvironment)
    {
        // Exceptions from the service propagate, so UPGRADE is returned only after the fix
        // completes.
        partiallyUpgradedSvc.fixRelevantGlobalAssignmentsForDomain(upgradeEnvironment.getCurrDomain());
        return UpgradeRuleAction.UPGRADE;
    }
}
