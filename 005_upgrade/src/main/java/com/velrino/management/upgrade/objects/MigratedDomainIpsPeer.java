package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;

/**
 * The IPS domain work session a migrated domain was based on.
 */
public class MigratedDomainIpsPeer implements ExtraDataObject {

    private CPUUID ipsWorksessionId;

    public CPUUID getIpsWorksessionId() {
        return ipsWorksessionId;
    }

    public void setIpsWorksessionId(CPUUID ipsWorksessionId) {
        this.ipsWorksessionId = ipsWorksessionId;
    }
}
