/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Which domains are being upgraded. */
public class UpgradeManager {

    private final Set<CPUUID> domainsInUpgradeMode = ConcurrentHashMap.newKeySet();

    public void setUpgradeModeForDomain(CPUUID domainId) {
        domainsInUpgradeMode.add(domainId);
    }

    public void unsetUpgradeModeForDomain(CPUUID domainId) {
        domainsInUpgradeMode.remove(domainId);
    }

    public boolean isNewUpgradeMode(CPUUID domainId) {
        return domainsInUpgradeMode.contains(domainId);
    }
}
