/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;

import java.util.ArrayList;
import java.util.List;

/** Asks the caches of the listed domains to be dropped. */
public class ResetCacheNotification implements InterBeanNotificationSvc.Notification {

    private List<CPUUID> domainIds = new ArrayList<>();

    public List<CPUUID> getDomainIds() {
        return domainIds;
    }

    public void setDomainIds(List<CPUUID> domainIds) {
        this.domainIds = domainIds;
    }
}
