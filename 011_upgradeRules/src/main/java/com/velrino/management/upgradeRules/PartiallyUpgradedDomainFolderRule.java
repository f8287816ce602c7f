/*
 * Records a DomainFolder as partially upgraded under the domain it belongs to, when
 * partiallyUpgradedUtils reports that domain as local. While a domain is being migrated, a folder
 * of another domain is skipped unless a clone domain is in progress. Folders that are kept are
 * moved to the target domain id before the UID set is built.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.DomainFolder;

import java.util.HashSet;
import java.util.Set;

@Infrastructure
public class PartiallyUpgradedDomainFolderRule implements UpgradeRule {

    /**
     * All three services are injected through the setters below.
     */
    PartiallyUpgradedUtils  partiallyUpgradedUtils;
    DomainMigrateSvc domainMigrateSvc;
    DomainMigrateSvcEx domainMigrateSvcEx;


    public UpgradeRuleAction apply(Object object, UpgradeEnvironment upgradeEnvironment) {
        DomainFolder domainFolder = (DomainFolder)object;

        // Only folders whose domain counts as local take the recording path.
        if (!partiallyUpgradedUtils.isNonLocalDomain(domainFolder.getDomainOfFolder())) {
            // A null domain under migration leaves the folder's domain as it is.
            if ( null != domainMigrateSvcEx.getDomainDuringMigrate()) {
                // Folders of other domains are skipped unless a clone domain is migrated
                if (!domainMigrateSvc.getDomainIdMigrateFrom().equals(domainFolder.getDomainOfFolder()) && !domainMigrateSvc.isCloneDomain()){
                    // Returns before the recording, so these folders get no partially-upgraded
                    // record.
                    return UpgradeRuleAction.SKIP;
                }

                // On a clone, this also moves folders of other domains to the target id.
                domainFolder.setDomainOfFolder(domainMigrateSvc.getDomainIdMigrateTo());
            }

            Set<CPUUID> domainUids = new HashSet<CPUUID>();
            // The UID is read after any move, so a migrated folder is recorded under the target
            // domain.
            domainUids.add(domainFolder.getDomainOfFolder());
            partiallyUpgradedUtils.updatePartiallyUpgradedObject(domainFolder.getObjId(), domainFolder.getClass().getCanonicalName(), domainFolder, domainUids);
        } else {
           fixDomainFolderForNonLocalDomains();
        }
        // Both branches end with SKIP.
        return UpgradeRuleAction.SKIP;
    }

    private void fixDomainFolderForNonLocalDomains() {
    }

    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return DomainFolder.class;
    }

    public void setPartiallyUpgradedUtils(PartiallyUpgradedUtils partiallyUpgradedUtils) {
        this.partiallyUpgradedUtils = partiallyUpgradedUtils;
    }

    public DomainMigrateSvc getDomainMigrateSvc() {
        return domainMigrateSvc;
    }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }

    public void setDomainMigrateSvcEx(DomainMigrateSvcEx domainMigrateSvcEx) {
        this.domainMigrateSvcEx = domainMigrateSvcEx;
    }
}
