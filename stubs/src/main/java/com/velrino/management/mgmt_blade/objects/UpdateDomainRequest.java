/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.mgmt_blade.objects;

import java.io.Serializable;
import java.util.List;

/**
 * A request to change a domain and add servers to it; suppressTask: run without a task of its own.
 */
public class UpdateDomainRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private DomainBase domainBase;
    private List<CreateDomainServerRequest> createDomainServerRequests;
    private boolean suppressTask;

    public DomainBase getDomainBase() {
        return domainBase;
    }

    public void setDomainBase(DomainBase domainBase) {
        this.domainBase = domainBase;
    }

    public List<CreateDomainServerRequest> getCreateDomainServerRequests() {
        return createDomainServerRequests;
    }

    public void setCreateDomainServerRequests(List<CreateDomainServerRequest> createDomainServerRequests) {
        this.createDomainServerRequests = createDomainServerRequests;
    }

    public boolean isSuppressTask() {
        return suppressTask;
    }

    public void setSuppressTask(boolean suppressTask) {
        this.suppressTask = suppressTask;
    }
}
