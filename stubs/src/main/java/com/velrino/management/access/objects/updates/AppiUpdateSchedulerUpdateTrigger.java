/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.access.objects.updates;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Schedules the update of the application data of domains; keeps the domains scheduled. */
public class AppiUpdateSchedulerUpdateTrigger {

    private final Set<CPUUID> scheduledDomains = Collections.synchronizedSet(new LinkedHashSet<CPUUID>());

    public void scheduleUpdatePerDomain(CPUUID domainId) {
        scheduledDomains.add(domainId);
        TdLog.info("application-data update scheduled for domain {}", domainId);
    }

    public Set<CPUUID> getScheduledDomains() {
        return scheduledDomains;
    }
}
