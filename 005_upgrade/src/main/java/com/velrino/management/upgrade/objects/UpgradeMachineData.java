/*
 * Pairs a machine uid with its ip as a string, and serves as the value type of the name-keyed map
 * in MultiSiteEnvData.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;

/**
 * A server of a multi-site environment.
 */
public class UpgradeMachineData {

    private CPUUID machineId;
    /**
     * Kept as a plain string with no format check here.
     */
    private String machineIp;

    public UpgradeMachineData() {
    }

    public UpgradeMachineData(CPUUID machineId, String machineIp) {
        this.machineId = machineId;
        this.machineIp = machineIp;
    }

    public CPUUID getMachineId() {
        return machineId;
    }

    public void setMachineId(CPUUID machineId) {
        this.machineId = machineId;
    }

    public String getMachineIp() {
        return machineIp;
    }

    public void setMachineIp(String machineIp) {
        this.machineIp = machineIp;
    }
}
