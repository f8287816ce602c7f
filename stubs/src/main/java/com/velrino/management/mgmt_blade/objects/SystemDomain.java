/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.mgmt_blade.objects;

import com.velrino.management.dlecommon.ngm_api.DomainType;

/** The domain of the server itself. */
public class SystemDomain extends DomainBase {

    private static final long serialVersionUID = 1L;

    public SystemDomain() {
        setDomainType(DomainType.SYSTEMDOMAIN);
    }
}
