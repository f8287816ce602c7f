/*
 * Abstract base of the exported machine's high availability state, written with its concrete class
 * name through the Jackson type info, so reading it back rebuilds the subclass, such as the MDS or
 * SMC one. It keeps the machine and network object uids, a per-domain state map, the SMC backup
 * details and the migration type. The two query methods read the per-domain map and turn any
 * missing piece into false, so callers get a plain answer for unknown domains.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.itf.MigrationType;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The high availability state of the exported machine: its ids, the state of each of its domains
 * and, for an SMC backup, the backed up domain.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class UpgradeMachineState implements ExtraDataObject {

    private CPUUID currentMachineId;
    private CPUUID currentCpNetworkObjId;
    /**
     * Domain uid to that domain's state on this machine; it starts empty, and the setter may
     * replace it or set it to null.
     */
    private Map<CPUUID, UpgradeDomainStateData> domainStatePerMachine = new HashMap<CPUUID, UpgradeDomainStateData>();
    private boolean smcBackup;
    private CPUUID smcBackupDomainId;
    private String smcBackupDomainName;
    private MigrationType migrationType;

    /**
     * Whether the domain was active on the exported machine.
     */
    public boolean isActiveDomain(CPUUID domainId) {
        // A null map, an absent domain and a present but inactive state all give false; with a map
        // holding only domain D marked active, D gives true and any other uid gives false.
        UpgradeDomainStateData state = domainStatePerMachine == null ? null : domainStatePerMachine.get(domainId);
        return state != null && state.isActive();
    }

    /**
     * Whether the exported machine was the primary of the domain.
     */
    public boolean isPrimaryCmaInDomain(CPUUID domainId) {
        // Same null handling as isActiveDomain but reads the primary flag, so a domain can be
        // active here without this machine being its primary.
        UpgradeDomainStateData state = domainStatePerMachine == null ? null : domainStatePerMachine.get(domainId);
        return state != null && state.isPrimary();
    }

    public CPUUID getCurrentMachineId() {
        return currentMachineId;
    }

    public void setCurrentMachineId(CPUUID currentMachineId) {
        this.currentMachineId = currentMachineId;
    }

    public CPUUID getCurrentCpNetworkObjId() {
        return currentCpNetworkObjId;
    }

    public void setCurrentCpNetworkObjId(CPUUID currentCpNetworkObjId) {
        this.currentCpNetworkObjId = currentCpNetworkObjId;
    }

    public Map<CPUUID, UpgradeDomainStateData> getDomainStatePerMachine() {
        return domainStatePerMachine;
    }

    public void setDomainStatePerMachine(Map<CPUUID, UpgradeDomainStateData> domainStatePerMachine) {
        this.domainStatePerMachine = domainStatePerMachine;
    }

    public boolean isSmcBackup() {
        return smcBackup;
    }

    public void setSmcBackup(boolean smcBackup) {
        this.smcBackup = smcBackup;
    }

    public CPUUID getSmcBackupDomainId() {
        return smcBackupDomainId;
    }

    public void setSmcBackupDomainId(CPUUID smcBackupDomainId) {
        this.smcBackupDomainId = smcBackupDomainId;
    }

    public String getSmcBackupDomainName() {
        return smcBackupDomainName;
    }

    public void setSmcBackupDomainName(String smcBackupDomainName) {
        this.smcBackupDomainName = smcBackupDomainName;
    }

    public MigrationType getMigrationType() {
        return migrationType;
    }

    public void setMigrationType(MigrationType migrationType) {
        this.migrationType = migrationType;
    }
}
