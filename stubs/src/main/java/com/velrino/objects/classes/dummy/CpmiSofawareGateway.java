/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes.dummy;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.objects.classes.CpmiSofawareGatewayInt;

public class CpmiSofawareGateway extends DleObject implements CpmiSofawareGatewayInt {
    private CPUUID owner;

    public CPUUID getOwner() {
        return owner;
    }

    public void setOwner(CPUUID owner) {
        this.owner = owner;
    }
}
