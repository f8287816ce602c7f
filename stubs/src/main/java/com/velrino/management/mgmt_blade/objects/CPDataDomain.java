/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.mgmt_blade.objects;

import com.velrino.management.dlecommon.ngm_api.DomainType;

/** A domain of data published by the vendor. */
public class CPDataDomain extends DomainBase {

    private static final long serialVersionUID = 1L;

    public CPDataDomain() {
        setDomainType(DomainType.DATADOMAIN);
    }
}
