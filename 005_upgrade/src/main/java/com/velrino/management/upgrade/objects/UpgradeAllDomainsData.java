/*
 * Holds the exported server's domains as a list of DomainBase that starts empty; the getter hands
 * out the live list and the setter replaces it.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.management.mgmt_blade.objects.DomainBase;

import java.util.ArrayList;
import java.util.List;

/**
 * All domains of the exported server.
 */
public class UpgradeAllDomainsData implements ExtraDataObject {

    private List<DomainBase> allDomains = new ArrayList<DomainBase>();

    public List<DomainBase> getAllDomains() {
        return allDomains;
    }

    public void setAllDomains(List<DomainBase> allDomains) {
        this.allDomains = allDomains;
    }
}
