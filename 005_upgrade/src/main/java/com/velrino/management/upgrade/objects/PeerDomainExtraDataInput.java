/*
 * Bundles the three values that pick the revision whose peer domains are exported: the work
 * session uid, the domain uid and whether it is the last revision. The no-argument constructor
 * leaves both uids null and the flag false, so callers using it set each value through the
 * setters.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;

/**
 * The revision whose peer domains are exported.
 */
public class PeerDomainExtraDataInput implements ExtraDataInputObject {

    private CPUUID currentWorkSessionId;
    private CPUUID domainId;
    private boolean lastRevision;

    public PeerDomainExtraDataInput() {
    }

    public PeerDomainExtraDataInput(CPUUID currentWorkSessionId, CPUUID domainId, boolean lastRevision) {
        this.currentWorkSessionId = currentWorkSessionId;
        this.domainId = domainId;
        this.lastRevision = lastRevision;
    }

    public CPUUID getCurrentWorkSessionId() {
        return currentWorkSessionId;
    }

    public void setCurrentWorkSessionId(CPUUID currentWorkSessionId) {
        this.currentWorkSessionId = currentWorkSessionId;
    }

    public CPUUID getDomainId() {
        return domainId;
    }

    public void setDomainId(CPUUID domainId) {
        this.domainId = domainId;
    }

    public boolean isLastRevision() {
        return lastRevision;
    }

    public void setLastRevision(boolean lastRevision) {
        this.lastRevision = lastRevision;
    }
}
