/*
 * Records each CpmiPv1Customer as a partially upgraded object of its own NGM domain, after
 * adjusting it for the current migrate operation. For MDS_TO_SMC, the customer of the source
 * domain returns SKIP without being recorded. For MDS_TO_MDS, the source customer is renamed and
 * moved to the target domain id, and on a clone other customers take the target name. Every path
 * returns SKIP.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.mdsclasses.dummy.CpmiPv1Customer;

import java.util.HashSet;
import java.util.Set;

 @Infrastructure
public class PartiallyUpgradedCpmiPv1CustomerRule implements UpgradeRule {

    /**
     * Both fields are injected by the setters below and are used on every call to apply.
     */
    PartiallyUpgradedUtils  partiallyUpgradedUtils;
    DomainMigrateSvc domainMigrateSvc;

    public UpgradeRuleAction apply(Object object, UpgradeEnvironment upgradeEnvironment) {
        CpmiPv1Customer cpmiPv1Customer = (CpmiPv1Customer) object;
        if (DomainMigrateSvc.MigrateOperation.MDS_TO_SMC.equals(domainMigrateSvc.getMigrateTaskOperation())) {
            // The source domain id is compared as a string with the customer's stored NGM domain
            // id.
            if (domainMigrateSvc.getDomainIdMigrateFrom().toString().equals(cpmiPv1Customer.getNgmDomainId())) {
                return UpgradeRuleAction.SKIP;
            }
        } else if (DomainMigrateSvc.MigrateOperation.MDS_TO_MDS.equals(domainMigrateSvc.getMigrateTaskOperation())) {
            if (cpmiPv1Customer.getNgmDomainId().equals(domainMigrateSvc.getDomainIdMigrateFrom().toString())) {
                cpmiPv1Customer.setName(domainMigrateSvc.getDomainNameMigrateTo());
                // The id is changed before the UID set is built, so the record below falls under
                // the target domain. For example, a customer of the source domain is stored under
                // the target domain's UID.
                cpmiPv1Customer.setNgmDomainId(domainMigrateSvc.getDomainIdMigrateTo().toString());
            } else if (domainMigrateSvc.isCloneDomain()){
                // On clone the customer takes the target domain name
                cpmiPv1Customer.setName(domainMigrateSvc.getDomainNameMigrateTo());
            }
        }

        Set<CPUUID> domainUids = new HashSet<>();
        // A single UID, parsed from the NGM domain id string, which may have just been updated.
        domainUids.add(CPUUID.fromString(cpmiPv1Customer.getNgmDomainId()));
        partiallyUpgradedUtils.updatePartiallyUpgradedObject(cpmiPv1Customer.getObjId(), cpmiPv1Customer.getClass().getCanonicalName(), cpmiPv1Customer, domainUids);

        return UpgradeRuleAction.SKIP;
    }

    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiPv1Customer.class;
    }

    public void setPartiallyUpgradedUtils(PartiallyUpgradedUtils partiallyUpgradedUtils) {
        this.partiallyUpgradedUtils = partiallyUpgradedUtils;
    }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }
}
