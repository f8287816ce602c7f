/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;

public class IdpToDomainAssignment extends DleObject {

    private CPUUID domainAssignment;
    private CPUUID identityProvider;

    public CPUUID getDomainAssignment() {
        return domainAssignment;
    }

    public void setDomainAssignment(CPUUID domainAssignment) {
        this.domainAssignment = domainAssignment;
    }

    public CPUUID getIdentityProvider() {
        return identityProvider;
    }

    public void setIdentityProvider(CPUUID identityProvider) {
        this.identityProvider = identityProvider;
    }

    /** Gives the object a new objId. */
    public void createUid() {
        setObjId(CPUUID.randomCPUUID());
    }
}
