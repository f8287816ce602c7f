/*
 * Runs in the POST_UPGRADE phase, after GlobalDomainAssignmentObjectPostUpgradeRule, and asks the
 * partially upgraded service to repair access policy template objects for all active domains in
 * one call. When there are no active domains it does nothing, and every return path gives UPGRADE.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.access.objects.access.AccessPolicyTemplate;
import com.velrino.management.coresvc.PartiallyUpgradedSvc;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.ngmImport.UpgradeSystemPostDomainRule;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.util.Set;

@RunPost(phase = RunPost.RunPostPhase.POST_UPGRADE)
@RunAfter(types = {GlobalDomainAssignmentObjectPostUpgradeRule.class})
public class AccessPolicyTemplatesPostUpgradeRule extends UpgradeSystemPostDomainRule {

    private static final CPLogger logger = new CPLogger(AccessPolicyTemplatesPostUpgradeRule.class);
    // Injected through the setter below; it must be set before applyAction runs with any active
    // domains.
    private PartiallyUpgradedSvc partiallyUpgradedSvc;

    public void setPartiallyUpgradedSvc(PartiallyUpgradedSvc partiallyUpgradedSvc) {
        this.partiallyUpgradedSvc = partiallyUpgradedSvc;
    }

    @Override
    public UpgradeRuleAction applyAction(UpgradeEnvironment env) {
        // The keys of the active-domain map are the domain UIDs, and the whole set goes to the
        // service at once rather than one domain at a time.
        Set<CPUUID> domainsUidsToFix = env.getActiveDomains().keySet();
        if(domainsUidsToFix==null || domainsUidsToFix.isEmpty()){
            return UpgradeRuleAction.UPGRADE;
        }

        partiallyUpgradedSvc.fixPolicyTemplateObjectsForDomains(domainsUidsToFix, AccessPolicyTemplate.class);

        return UpgradeRuleAction.UPGRADE;
    }

}
