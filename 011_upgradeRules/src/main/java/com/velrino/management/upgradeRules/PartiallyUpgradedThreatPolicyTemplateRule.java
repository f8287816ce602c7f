/*
 * Gives each ThreatPolicyTemplate a relevant domain taken from the GlobalDomainAssignment it
 * refers to. The rest of its partially upgraded handling comes from
 * PartiallyUpgradedLocalObjectRule.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.mgmt_blade.objects.GlobalDomainAssignment;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.threat.ThreatPolicyTemplate;

import java.util.HashSet;
import java.util.Set;

@Infrastructure
@RunAfter(types = GlobalDomainAssignment.class)
public class PartiallyUpgradedThreatPolicyTemplateRule extends PartiallyUpgradedLocalObjectRule{

    @Override
    public Class<?> appliesTo() {
        return ThreatPolicyTemplate.class;
    }

    @Override
    public Set<CPUUID> getRelevantDomains(Object originalObject, UpgradeEnvironment upgradeEnvironment) {

        ThreatPolicyTemplate threatPolicyTemplate = (ThreatPolicyTemplate)originalObject;
        // Resolves the template's assignment id to the assignment object held in the partially
        // upgraded records, through partiallyUpgradedUtils.
        GlobalDomainAssignment globalDomainAssignment = partiallyUpgradedUtils.findObjectByOrigIdOfPartiallyUpgradedObject(
                threatPolicyTemplate.getAssignmentId(), GlobalDomainAssignment.class);

        Set<CPUUID> relevantDomains = new HashSet<>();
        // The returned set always has exactly one entry, the assignment's assigned domain.
        relevantDomains.add(globalDomainAssignment.getAssignedDomain());

        return relevantDomains;
    }
}
