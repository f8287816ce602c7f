/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.mgmt_blade.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.CheckPointObject;

/**
 * The assignment of a global domain to a local domain, with the global work session and domain
 * version last assigned.
 */
public class GlobalDomainAssignment extends CheckPointObject {

    private static final long serialVersionUID = 1L;

    private CPUUID globalDomain;
    private CPUUID assignedDomain;
    private DomainAssignmentStatus assignmentStatus;
    private CPUUID globalWorkSessionId;
    private int globalDomainVersionId;

    public CPUUID getGlobalDomain() {
        return globalDomain;
    }

    public void setGlobalDomain(CPUUID globalDomain) {
        this.globalDomain = globalDomain;
    }

    public CPUUID getAssignedDomain() {
        return assignedDomain;
    }

    public void setAssignedDomain(CPUUID assignedDomain) {
        this.assignedDomain = assignedDomain;
    }

    public DomainAssignmentStatus getAssignmentStatus() {
        return assignmentStatus;
    }

    public void setAssignmentStatus(DomainAssignmentStatus assignmentStatus) {
        this.assignmentStatus = assignmentStatus;
    }

    public CPUUID getGlobalWorkSessionId() {
        return globalWorkSessionId;
    }

    public void setGlobalWorkSessionId(CPUUID globalWorkSessionId) {
        this.globalWorkSessionId = globalWorkSessionId;
    }

    public int getGlobalDomainVersionId() {
        return globalDomainVersionId;
    }

    public void setGlobalDomainVersionId(int globalDomainVersionId) {
        this.globalDomainVersionId = globalDomainVersionId;
    }
}
