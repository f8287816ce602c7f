/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;

/** The proxies to the domains' management processes: the stand-in runs no such processes, so there are no ports to reload. */
public class FwmProxyManager {

    public void reloadFwmPortsFromDBForDomain(CPUUID domainId) {
    }
}
