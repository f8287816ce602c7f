/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.updates;

import com.velrino.infrastructure.types.CPUUID;

import java.util.LinkedHashSet;
import java.util.Set;

/** Schedules the IPS update of a domain. */
public class IpsUpdateSchedulerUpdateTrigger {

    private final Set<CPUUID> scheduledDomains = new LinkedHashSet<CPUUID>();

    public synchronized void scheduleUpdatePerDomain(CPUUID domainId) {
        scheduledDomains.add(domainId);
    }
}
