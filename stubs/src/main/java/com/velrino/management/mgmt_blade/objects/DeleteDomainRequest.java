/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.mgmt_blade.objects;

import com.velrino.infrastructure.types.CPUUID;

import java.io.Serializable;

/** A request to delete a domain. */
public class DeleteDomainRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private CPUUID domainId;
    private boolean forceDelete;
    private boolean suppressTask;
    private boolean shouldAllowGlobalDomainDeletion;

    public CPUUID getDomainId() {
        return domainId;
    }

    public void setDomainId(CPUUID domainId) {
        this.domainId = domainId;
    }

    public boolean isForceDelete() {
        return forceDelete;
    }

    public void setForceDelete(boolean forceDelete) {
        this.forceDelete = forceDelete;
    }

    public boolean isSuppressTask() {
        return suppressTask;
    }

    public void setSuppressTask(boolean suppressTask) {
        this.suppressTask = suppressTask;
    }

    public boolean isShouldAllowGlobalDomainDeletion() {
        return shouldAllowGlobalDomainDeletion;
    }

    public void setShouldAllowGlobalDomainDeletion(boolean shouldAllowGlobalDomainDeletion) {
        this.shouldAllowGlobalDomainDeletion = shouldAllowGlobalDomainDeletion;
    }
}
