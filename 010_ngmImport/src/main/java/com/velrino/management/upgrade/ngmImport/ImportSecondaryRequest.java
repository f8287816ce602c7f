/*
 * Mutable bean describing one sync of a secondary server: this server's id, the primary's id and
 * IP address, the domain, and a map of peer server data by server name. Every field is set through
 * a setter; only the map starts out non-null.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.upgrade.objects.UpgradeMachineData;

import java.util.HashMap;

/**
 * Request to bring a secondary server's system domain in sync with the primary after an import.
 */
public class ImportSecondaryRequest {

    private CPUUID currentMdsId;
    private CPUUID primaryMdsId;
    private String primaryMdsIp;
    private DomainBase domain;
    /**
     * Starts as an empty HashMap so callers can add entries at once; the setter replaces it with
     * the caller's map exactly as given.
     */
    private HashMap<String, UpgradeMachineData> serverNameToDataMap = new HashMap<String, UpgradeMachineData>();

    public CPUUID getCurrentMdsId() {
        return currentMdsId;
    }

    public void setCurrentMdsId(CPUUID currentMdsId) {
        this.currentMdsId = currentMdsId;
    }

    public CPUUID getPrimaryMdsId() {
        return primaryMdsId;
    }

    public void setPrimaryMdsId(CPUUID primaryMdsId) {
        this.primaryMdsId = primaryMdsId;
    }

    public String getPrimaryMdsIp() {
        return primaryMdsIp;
    }

    public void setPrimaryMdsIp(String primaryMdsIp) {
        this.primaryMdsIp = primaryMdsIp;
    }

    public DomainBase getDomain() {
        return domain;
    }

    public void setDomain(DomainBase domain) {
        this.domain = domain;
    }

    /**
     * @return server name -> data of the peer servers to sync with
     */
    public HashMap<String, UpgradeMachineData> getServerNameToDataMap() {
        // Returns the live map, so entries added through it change this request.
        return serverNameToDataMap;
    }

    public void setServerNameToDataMap(HashMap<String, UpgradeMachineData> serverNameToDataMap) {
        this.serverNameToDataMap = serverNameToDataMap;
    }
}
