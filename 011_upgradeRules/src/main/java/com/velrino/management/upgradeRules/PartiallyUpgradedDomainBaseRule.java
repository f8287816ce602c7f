/*
 * Records each DomainBase as a partially upgraded object that belongs to its own domain, using the
 * object's id as the only domain UID. Domains that partiallyUpgradedUtils reports as default
 * domains are skipped without a record. Either way the rule returns SKIP.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.CustomField;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * Ordered after CustomField through the RunAfter annotation.
 */
@RunAfter(types = {CustomField.class})
@Infrastructure
public class PartiallyUpgradedDomainBaseRule implements UpgradeRule {


    // Injected through setPartiallyUpgradedUtils.
    private PartiallyUpgradedUtils partiallyUpgradedUtils;


    public UpgradeRuleAction apply(Object object, UpgradeEnvironment upgradeEnvironment) {
        DomainBase domainBase = (DomainBase)object;

        // Default domains are not partially upgraded objects
        if (partiallyUpgradedUtils.areDefaultDomains(domainBase.getDomainId())){
            // No record is written for these domains.
            return UpgradeRuleAction.SKIP;
        }

        // We mark DomainBase object owned by itself
        Set<CPUUID> domainUids = new HashSet<CPUUID>();
        domainUids.add(domainBase.getObjId());
        // Recorded with the runtime class's canonical name, so a DomainBase subclass is stored
        // under its own name.
        partiallyUpgradedUtils.updatePartiallyUpgradedObject(domainBase.getObjId(), domainBase.getClass().getCanonicalName(), domainBase, domainUids);

        return UpgradeRuleAction.SKIP;
    }

    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return DomainBase.class;
    }

    public void setPartiallyUpgradedUtils(PartiallyUpgradedUtils partiallyUpgradedUtils) {
        this.partiallyUpgradedUtils = partiallyUpgradedUtils;
    }


}
