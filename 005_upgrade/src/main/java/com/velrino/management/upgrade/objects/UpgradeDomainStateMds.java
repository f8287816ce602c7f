package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;

/**
 * State of a domain on a multi-domain server, with the server it is active on.
 */
public class UpgradeDomainStateMds extends UpgradeDomainStateData {

    private CPUUID activeMdsId;

    public CPUUID getActiveMdsId() {
        return activeMdsId;
    }

    public void setActiveMdsId(CPUUID activeMdsId) {
        this.activeMdsId = activeMdsId;
    }
}
