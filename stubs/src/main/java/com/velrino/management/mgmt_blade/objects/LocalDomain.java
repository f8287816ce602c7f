/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.mgmt_blade.objects;

import com.velrino.management.dlecommon.ngm_api.DomainType;

/** A domain that holds its own objects and policies. */
public class LocalDomain extends DomainBase {

    private static final long serialVersionUID = 1L;

    public LocalDomain() {
        setDomainType(DomainType.LOCALDOMAIN);
    }
}
