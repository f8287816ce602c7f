/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.mgmt_blade.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.CheckPointObject;

/**
 * A server or gateway of the system domain: addresses, SIC name, the legacy object that stands for
 * it, its version and whether it is a multi-domain server.
 */
public class CpNetworkObject extends CheckPointObject {

    private static final long serialVersionUID = 1L;

    private String ipAddress4;
    private String ipAddress6;
    private String sicName;
    private CPUUID legacyObject;
    private CPUUID cpVersion;
    private boolean mds;
    private MdBladeSettings mdBladeSettings;

    public String getIpAddress4() {
        return ipAddress4;
    }

    public void setIpAddress4(String ipAddress4) {
        this.ipAddress4 = ipAddress4;
    }

    public String getIpAddress6() {
        return ipAddress6;
    }

    public void setIpAddress6(String ipAddress6) {
        this.ipAddress6 = ipAddress6;
    }

    public String getSicName() {
        return sicName;
    }

    public void setSicName(String sicName) {
        this.sicName = sicName;
    }

    public CPUUID getLegacyObject() {
        return legacyObject;
    }

    public void setLegacyObject(CPUUID legacyObject) {
        this.legacyObject = legacyObject;
    }

    public CPUUID getCpVersion() {
        return cpVersion;
    }

    public void setCpVersion(CPUUID cpVersion) {
        this.cpVersion = cpVersion;
    }

    public boolean isMds() {
        return mds;
    }

    public void setMds(boolean mds) {
        this.mds = mds;
    }

    public MdBladeSettings getMdBladeSettings() {
        return mdBladeSettings;
    }

    public void setMdBladeSettings(MdBladeSettings mdBladeSettings) {
        this.mdBladeSettings = mdBladeSettings;
    }
}
