package com.velrino.management.upgrade.base;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.InterBeanNotificationSvc;

/**
 * Published after an upgrade for each local domain whose domain servers need the database installed.
 */
public class PostUpgradeInstallDatabaseNotification implements InterBeanNotificationSvc.Notification {

    private final CPUUID domainId;

    public PostUpgradeInstallDatabaseNotification(CPUUID domainId) {
        this.domainId = domainId;
    }

    public CPUUID getDomainId() {
        return domainId;
    }
}
