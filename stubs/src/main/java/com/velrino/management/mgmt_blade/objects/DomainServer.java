/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.mgmt_blade.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.CheckPointObject;

/**
 * A server of a domain: the domain, the multi-domain server (mds) it runs on, the legacy server
 * object that stands for it, and whether it is the active one.
 */
public class DomainServer extends CheckPointObject {

    private static final long serialVersionUID = 1L;

    /** The kind of a domain server. */
    public enum ServerType {
        CMA,
        CLM,
        SMC
    }

    private CPUUID domain;
    private CPUUID mds;
    private CPUUID legacyServer;
    private String legacyServerName;
    private String legacyServerIp;
    private ServerType serverType;
    private boolean active;

    public CPUUID getDomain() {
        return domain;
    }

    public void setDomain(CPUUID domain) {
        this.domain = domain;
    }

    public CPUUID getMds() {
        return mds;
    }

    public void setMds(CPUUID mds) {
        this.mds = mds;
    }

    public CPUUID getLegacyServer() {
        return legacyServer;
    }

    public void setLegacyServer(CPUUID legacyServer) {
        this.legacyServer = legacyServer;
    }

    public String getLegacyServerName() {
        return legacyServerName;
    }

    public void setLegacyServerName(String legacyServerName) {
        this.legacyServerName = legacyServerName;
    }

    public String getLegacyServerIp() {
        return legacyServerIp;
    }

    public void setLegacyServerIp(String legacyServerIp) {
        this.legacyServerIp = legacyServerIp;
    }

    public ServerType getServerType() {
        return serverType;
    }

    public void setServerType(ServerType serverType) {
        this.serverType = serverType;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
