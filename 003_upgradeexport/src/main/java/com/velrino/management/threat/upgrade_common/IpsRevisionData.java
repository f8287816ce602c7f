package com.velrino.management.threat.upgrade_common;

import com.velrino.infrastructure.types.CPUUID;

/**
 * The IPS package of an IPS work session: its version and the id of its package file.
 */
public class IpsRevisionData {

    private int ipsVersion;
    private CPUUID ipsCPFileId;

    public int getIpsVersion() {
        return ipsVersion;
    }

    public void setIpsVersion(int ipsVersion) {
        this.ipsVersion = ipsVersion;
    }

    public CPUUID getIpsCPFileId() {
        return ipsCPFileId;
    }

    public void setIpsCPFileId(CPUUID ipsCPFileId) {
        this.ipsCPFileId = ipsCPFileId;
    }
}
