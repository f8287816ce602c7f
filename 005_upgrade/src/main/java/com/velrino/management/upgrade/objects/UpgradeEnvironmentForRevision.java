package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;

import java.util.HashMap;
import java.util.Map;

/**
 * State of the import of one revision of a domain.
 */
public class UpgradeEnvironmentForRevision {

    private boolean firstWorkSession;
    /** Peer domain uid to the work session of that peer the previous revision was based on. */
    private Map<CPUUID, CPUUID> peerDomainToPrevWorkSession = new HashMap<CPUUID, CPUUID>();

    public boolean isFirstWorkSession() {
        return firstWorkSession;
    }

    public void setFirstWorkSession(boolean firstWorkSession) {
        this.firstWorkSession = firstWorkSession;
    }

    public Map<CPUUID, CPUUID> getPeerDomainToPrevWorkSession() {
        return peerDomainToPrevWorkSession;
    }

    public void setPeerDomainToPrevWorkSession(Map<CPUUID, CPUUID> peerDomainToPrevWorkSession) {
        this.peerDomainToPrevWorkSession = peerDomainToPrevWorkSession;
    }
}
