/*
 * Bundles one domain's import inputs (its id, DomainBase, DomainServer, machine HA state, active
 * and primary flags and the sorted domain list) with the owning ImportTask, so the import code can
 * pass a single object around and read it through getters. Every value is set once in the
 * constructor. Only importTask is final, so the other package-private fields can still be
 * reassigned by code in this package.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.upgrade.objects.UpgradeMachineState;

import java.util.List;

/**
 * This class is used to hold per-domain data for concurrent import
 */
public class ImportTask$ConcurrentImportDomainData {
    CPUUID domainId;
    DomainBase domain;
    DomainServer domainServer;
    UpgradeMachineState machineHaState;
    boolean activeDomain;
    boolean primaryDomain;
    /**
     * The list is stored as given, not copied, and getSortedDomainList returns this same
     * reference, so any change to that list shows through this holder.
     */
    List<CPUUID> sortedDomainList;
    /**
     * This is the only final field, fixed at construction to the ImportTask that was passed in.
     */
    final ImportTask importTask;

    /**
     * Each argument is assigned to its field with no null check or validation, so a null is only
     * noticed by whoever later reads that value.
     */
    public ImportTask$ConcurrentImportDomainData(ImportTask importTask,
                                          CPUUID domainId,
                                          DomainBase domain,
                                          DomainServer domainServer,
                                          UpgradeMachineState machineHaState,
                                          boolean activeDomain,
                                          boolean primaryDomain,
                                          List<CPUUID> sortedDomainList) {

        this.importTask = importTask;
        this.domainId = domainId;
        this.domain = domain;
        this.domainServer = domainServer;
        this.machineHaState = machineHaState;
        this.activeDomain = activeDomain;
        this.primaryDomain = primaryDomain;
        this.sortedDomainList = sortedDomainList;
    }

    public CPUUID getDomainId() {
        return domainId;
    }

    public DomainBase getDomain() {
        return domain;
    }

    public DomainServer getDomainServer() {
        return domainServer;
    }

    public UpgradeMachineState getMachineHaState() {
        return machineHaState;
    }

    /**
     * Active and primary are independent flags, and nothing here ties one to the other.
     */
    public boolean isActiveDomain() {
        return activeDomain;
    }

    public boolean isPrimaryDomain() {
        return primaryDomain;
    }

    public List<CPUUID> getSortedDomainList() {
        return sortedDomainList;
    }
}
