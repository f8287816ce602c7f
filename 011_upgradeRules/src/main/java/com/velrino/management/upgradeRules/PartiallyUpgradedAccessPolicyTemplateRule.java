package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.access.objects.access.AccessPolicyTemplate;
import com.velrino.management.mgmt_blade.objects.GlobalDomainAssignment;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunAfter(types = {GlobalDomainAssignment.class})
@Infrastructure
public class PartiallyUpgradedAccessPolicyTemplateRule extends PartiallyUpgradedLocalObjectRule {

    @Override
    public Class<?> appliesTo() {
        return AccessPolicyTemplate.class;
    }

    @Override
    public Set<CPUUID> getRelevantDomains(Object obj, UpgradeEnvironment env){
        AccessPolicyTemplate accessPolicyTemplate = (AccessPolicyTemplate)obj;

        GlobalDomainAssignment globalDomainAssignment = partiallyUpgradedUtils.findObjectByOrigIdOfPartiallyUpgradedObject(accessPolicyTemplate.getAssignmentId(), GlobalDomainAssignment.class);
        Set<CPUUID> relevantDomains = new HashSet<>();
        relevantDomains.add(globalDomainAssignment.getAssignedDomain());
        return relevantDomains;
    }
}
