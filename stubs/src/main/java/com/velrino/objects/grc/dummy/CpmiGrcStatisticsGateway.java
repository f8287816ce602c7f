/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.grc.dummy;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;

public class CpmiGrcStatisticsGateway extends DleObject {
    private CPUUID gatewayObj;
    private String gatewayName;

    public CPUUID getGatewayObj() {
        return gatewayObj;
    }

    public void setGatewayObj(CPUUID gatewayObj) {
        this.gatewayObj = gatewayObj;
    }

    public String getGatewayName() {
        return gatewayName;
    }

    public void setGatewayName(String gatewayName) {
        this.gatewayName = gatewayName;
    }
}
