/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.object_store.entities.mgmt;

import com.velrino.management.dlecommon.ngm_api.DleObject;

import java.util.LinkedHashSet;
import java.util.Set;

/** The object store's record of a domain (its id is the domain's id) with its peer domains. */
public class ObjectStoreDomain extends DleObject {

    private static final long serialVersionUID = 1L;

    private Set<PeerDomain> peerDomains = new LinkedHashSet<>();

    public Set<PeerDomain> getPeerDomains() {
        return peerDomains;
    }

    public void setPeerDomains(Set<PeerDomain> peerDomains) {
        this.peerDomains = peerDomains;
    }
}
