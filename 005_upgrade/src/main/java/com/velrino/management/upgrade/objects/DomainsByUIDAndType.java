/*
 * Pairs a set of domain types with a set of domain uids as two separate filters for an upgrade
 * rule. Both fields start null, unlike the list holders beside this class.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DomainType;

import java.util.Set;

/**
 * The domains an upgrade rule is limited to, by type and by uid.
 */
public class DomainsByUIDAndType {

    /**
     * Both sets are null until set, so a null set and an empty set are separate states, and
     * iterating an unset one throws NullPointerException.
     */
    private Set<DomainType> releventDomainsByType;
    private Set<CPUUID> releventDomainsByUID;

    public Set<DomainType> getReleventDomainsByType() {
        return releventDomainsByType;
    }

    public void setReleventDomainsByType(Set<DomainType> releventDomainsByType) {
        this.releventDomainsByType = releventDomainsByType;
    }

    public Set<CPUUID> getReleventDomainsByUID() {
        return releventDomainsByUID;
    }

    public void setReleventDomainsByUID(Set<CPUUID> releventDomainsByUID) {
        this.releventDomainsByUID = releventDomainsByUID;
    }
}
