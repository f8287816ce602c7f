/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.mgmt_blade.objects;

import com.velrino.management.dlecommon.ngm_api.DomainType;

/** A domain whose objects are assigned to local domains. */
public class GlobalDomain extends DomainBase {

    private static final long serialVersionUID = 1L;

    public GlobalDomain() {
        setDomainType(DomainType.GLOBALDOMAIN);
    }
}
