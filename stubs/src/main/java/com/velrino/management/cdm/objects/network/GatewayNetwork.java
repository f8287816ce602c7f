/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.cdm.objects.network;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;

/** Network of a gateway. */
public class GatewayNetwork extends DleObject {

    private static final long serialVersionUID = 1L;

    private CPUUID gatewayOwner;

    public CPUUID getGatewayOwner() {
        return gatewayOwner;
    }

    public void setGatewayOwner(CPUUID gatewayOwner) {
        this.gatewayOwner = gatewayOwner;
    }
}
