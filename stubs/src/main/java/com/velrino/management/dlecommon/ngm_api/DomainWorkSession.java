/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.ngm_api;

import com.velrino.infrastructure.types.CPUUID;

/**
 * The part of a work session in one domain: the version of the domain it made and its publish
 * number.
 */
public class DomainWorkSession extends DleObject {

    private static final long serialVersionUID = 1L;

    private CPUUID workSessionId;
    private CPUUID dleDomainId;
    private CPUUID objectStoreSessionId;
    private int sessionVersion;
    private int publishNumber;

    public CPUUID getWorkSessionId() {
        return workSessionId;
    }

    public void setWorkSessionId(CPUUID workSessionId) {
        this.workSessionId = workSessionId;
    }

    public CPUUID getDleDomainId() {
        return dleDomainId;
    }

    public void setDleDomainId(CPUUID dleDomainId) {
        this.dleDomainId = dleDomainId;
    }

    public CPUUID getObjectStoreSessionId() {
        return objectStoreSessionId;
    }

    public void setObjectStoreSessionId(CPUUID objectStoreSessionId) {
        this.objectStoreSessionId = objectStoreSessionId;
    }

    public int getSessionVersion() {
        return sessionVersion;
    }

    public void setSessionVersion(int sessionVersion) {
        this.sessionVersion = sessionVersion;
    }

    public int getPublishNumber() {
        return publishNumber;
    }

    public void setPublishNumber(int publishNumber) {
        this.publishNumber = publishNumber;
    }
}
