/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.mgmt_blade.objects;

import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.dlecommon.ngm_api.VisualisedCheckPointObject;

/** Base of the domains. */
public class DomainBase extends VisualisedCheckPointObject {

    private static final long serialVersionUID = 1L;

    private DomainType domainType;

    public DomainType getDomainType() {
        return domainType;
    }

    public void setDomainType(DomainType domainType) {
        this.domainType = domainType;
    }
}
