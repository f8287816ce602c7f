/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.mdsclasses.dummy;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.VisualisedCheckPointObject;

public class CpmiPv1ExternalCaWithCert extends VisualisedCheckPointObject {
    private CPUUID owner;

    public CPUUID getOwner() {
        return owner;
    }

    public void setOwner(CPUUID owner) {
        this.owner = owner;
    }
}
