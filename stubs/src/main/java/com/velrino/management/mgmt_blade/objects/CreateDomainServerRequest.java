/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.mgmt_blade.objects;

import com.velrino.infrastructure.types.CPUUID;

import java.io.Serializable;

/** A request to add a server to a domain. */
public class CreateDomainServerRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private DomainBase domainBase;
    private CPUUID mds;
    private DomainServer.ServerType serverType;
    private boolean active;

    public DomainBase getDomainBase() {
        return domainBase;
    }

    public void setDomainBase(DomainBase domainBase) {
        this.domainBase = domainBase;
    }

    public CPUUID getMds() {
        return mds;
    }

    public void setMds(CPUUID mds) {
        this.mds = mds;
    }

    public DomainServer.ServerType getServerType() {
        return serverType;
    }

    public void setServerType(DomainServer.ServerType serverType) {
        this.serverType = serverType;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
