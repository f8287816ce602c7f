/*
 * Carries the state that one import run shares across its steps: folder paths, the domain and work
 * session being imported, the machine's domains and the per-domain environments. Every field is
 * set and read through plain accessors with no checks, so a step must set a value before a later
 * step reads it. Per-revision state sits two levels down, from domain uid to
 * UpgradeEnvironmentForDomain and then from revision uid to UpgradeEnvironmentForRevision, and the
 * two lookup methods walk that tree.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.mgmt_blade.objects.DomainServer;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;

/**
 * State of an import run that the upgrade rules read: where the unpacked export lies, the
 * domain and revision being imported, the domains of the machine and the per-domain
 * environments.
 */
public class UpgradeEnvironment {

    private ApplicationContext applicationContext;
    /** Folder of the unpacked export. */
    private String rootPath;
    /** Folder of the revision being imported. */
    private String currentPath;
    /**
     * Uid of the domain being imported now; it is stored apart from currWorkSession and
     * currWorkSessionObject, and setting one does not update the others.
     */
    private CPUUID currDomain;
    private CPUUID currWorkSession;
    private WorkSession currWorkSessionObject;
    private DomainServer.ServerType currServerType;
    /**
     * Starts as an empty map, like the two name maps below, so these getters return null only
     * after a setter passes null.
     */
    private Map<CPUUID, DomainServer.ServerType> activeDomains = new HashMap<CPUUID, DomainServer.ServerType>();
    /**
     * Domain name to uid; domainIdToCmaName goes from uid to a CMA name, and nothing here keeps
     * the two maps in step.
     */
    private Map<String, CPUUID> domainNameToIdMap = new HashMap<String, CPUUID>();
    private Map<CPUUID, String> domainIdToCmaName = new HashMap<CPUUID, String>();
    /**
     * Both this request and the HA state start null and stay so until a setter supplies them.
     */
    private ChangeMachinesIpRequest changeIps;
    private UpgradeMachineState machineHaState;
    /**
     * Keyed by domain uid; entries are added through the live map that the getter returns.
     */
    private Map<CPUUID, UpgradeEnvironmentForDomain> upgradeEnvironmentPerDomain = new HashMap<CPUUID, UpgradeEnvironmentForDomain>();
    private boolean enableCloudSharing;
    private boolean skipUepmActivation;

    /**
     * Returns null for a domain with no entry.
     */
    public UpgradeEnvironmentForDomain getUpgradeEnvironmentForDomain(CPUUID domainId) {
        return upgradeEnvironmentPerDomain.get(domainId);
    }

    /**
     * The environment of the given revision of the given domain, or null if there is none.
     */
    public UpgradeEnvironmentForRevision getUpgradeEnvironmentForDomainAndRevision(CPUUID domainId, CPUUID workSessionId) {
        // Checks the domain level for null first, so an unknown domain gives null instead of an
        // exception; a missing revision under a known domain gives null from the inner get.
        // Example: with domain A holding only revision R1, (A, R1) returns R1's environment, (A,
        // R2) returns null and (B, R1) returns null.
        UpgradeEnvironmentForDomain forDomain = upgradeEnvironmentPerDomain.get(domainId);
        return forDomain == null ? null : forDomain.getUpgradeEnvironmentPerRevision().get(workSessionId);
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public void setCurrentPath(String currentPath) {
        this.currentPath = currentPath;
    }

    public CPUUID getCurrDomain() {
        return currDomain;
    }

    public void setCurrDomain(CPUUID currDomain) {
        this.currDomain = currDomain;
    }

    public CPUUID getCurrWorkSession() {
        return currWorkSession;
    }

    public void setCurrWorkSession(CPUUID currWorkSession) {
        this.currWorkSession = currWorkSession;
    }

    public WorkSession getCurrWorkSessionObject() {
        return currWorkSessionObject;
    }

    public void setCurrWorkSessionObject(WorkSession currWorkSessionObject) {
        this.currWorkSessionObject = currWorkSessionObject;
    }

    public DomainServer.ServerType getCurrServerType() {
        return currServerType;
    }

    public void setCurrServerType(DomainServer.ServerType currServerType) {
        this.currServerType = currServerType;
    }

    /**
     * The domains active on this machine, with the type of their server here.
     */
    public Map<CPUUID, DomainServer.ServerType> getActiveDomains() {
        // Returns the live map, so changes made by callers are seen by every later reader of this
        // environment.
        return activeDomains;
    }

    public void setActiveDomains(Map<CPUUID, DomainServer.ServerType> activeDomains) {
        this.activeDomains = activeDomains;
    }

    public Map<String, CPUUID> getDomainNameToIdMap() {
        return domainNameToIdMap;
    }

    public void setDomainNameToIdMap(Map<String, CPUUID> domainNameToIdMap) {
        this.domainNameToIdMap = domainNameToIdMap;
    }

    public Map<CPUUID, String> getDomainIdToCmaName() {
        return domainIdToCmaName;
    }

    public void setDomainIdToCmaName(Map<CPUUID, String> domainIdToCmaName) {
        this.domainIdToCmaName = domainIdToCmaName;
    }

    public ChangeMachinesIpRequest getChangeIps() {
        return changeIps;
    }

    public void setChangeIps(ChangeMachinesIpRequest changeIps) {
        this.changeIps = changeIps;
    }

    public UpgradeMachineState getMachineHaState() {
        return machineHaState;
    }

    public void setMachineHaState(UpgradeMachineState machineHaState) {
        this.machineHaState = machineHaState;
    }

    public Map<CPUUID, UpgradeEnvironmentForDomain> getUpgradeEnvironmentPerDomain() {
        return upgradeEnvironmentPerDomain;
    }

    public void setUpgradeEnvironmentPerDomain(Map<CPUUID, UpgradeEnvironmentForDomain> upgradeEnvironmentPerDomain) {
        this.upgradeEnvironmentPerDomain = upgradeEnvironmentPerDomain;
    }

    public boolean isEnableCloudSharing() {
        return enableCloudSharing;
    }

    public void setEnableCloudSharing(boolean enableCloudSharing) {
        this.enableCloudSharing = enableCloudSharing;
    }

    public boolean isSkipUepmActivation() {
        return skipUepmActivation;
    }

    public void setSkipUepmActivation(boolean skipUepmActivation) {
        this.skipUepmActivation = skipUepmActivation;
    }
}
