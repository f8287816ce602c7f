/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.object_store.entities.mgmt;

import com.velrino.infrastructure.types.CPUUID;

import java.io.Serializable;

/** A domain whose data another domain uses, and the version of it in use. */
public class PeerDomain implements Serializable {

    private static final long serialVersionUID = 1L;

    private CPUUID peerDomain;
    private int version;

    public PeerDomain() {
    }

    public PeerDomain(CPUUID peerDomain, int version) {
        this.peerDomain = peerDomain;
        this.version = version;
    }

    public CPUUID getPeerDomain() {
        return peerDomain;
    }

    public void setPeerDomain(CPUUID peerDomain) {
        this.peerDomain = peerDomain;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
