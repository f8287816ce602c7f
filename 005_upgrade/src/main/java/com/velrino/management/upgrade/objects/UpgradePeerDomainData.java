/*
 * Maps each imported domain's uid to the list of its peer domains; the map starts empty, and get
 * on a domain with no entry returns null, so each per-domain list is put in by whoever fills the
 * map.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The peer domains of the imported domains, by domain uid.
 */
public class UpgradePeerDomainData implements ExtraDataObject {

    private Map<CPUUID, List<UpgradePeerDomain>> upgradePeerDomains = new HashMap<CPUUID, List<UpgradePeerDomain>>();

    public Map<CPUUID, List<UpgradePeerDomain>> getUpgradePeerDomains() {
        return upgradePeerDomains;
    }

    public void setUpgradePeerDomains(Map<CPUUID, List<UpgradePeerDomain>> upgradePeerDomains) {
        this.upgradePeerDomains = upgradePeerDomains;
    }
}
