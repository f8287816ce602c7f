/*
 * Names one peer of a domain by its uid together with the uid of the peer's work session that the
 * domain is based on; UpgradePeerDomainData keeps lists of these per domain.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;

/**
 * A peer domain of a domain, with the peer's work session the domain is based on.
 */
public class UpgradePeerDomain {

    private CPUUID peerDomainId;
    private CPUUID peerDomainWorkSessionId;

    /**
     * Leaves both uids null until the setters are called.
     */
    public UpgradePeerDomain() {
    }

    public UpgradePeerDomain(CPUUID peerDomainId, CPUUID peerDomainWorkSessionId) {
        this.peerDomainId = peerDomainId;
        this.peerDomainWorkSessionId = peerDomainWorkSessionId;
    }

    public CPUUID getPeerDomainId() {
        return peerDomainId;
    }

    public void setPeerDomainId(CPUUID peerDomainId) {
        this.peerDomainId = peerDomainId;
    }

    public CPUUID getPeerDomainWorkSessionId() {
        return peerDomainWorkSessionId;
    }

    public void setPeerDomainWorkSessionId(CPUUID peerDomainWorkSessionId) {
        this.peerDomainWorkSessionId = peerDomainWorkSessionId;
    }
}
