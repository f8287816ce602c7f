/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.cdm.objects.interfaces;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;

/** Interface of a gateway, on one of its networks. */
public class NetworkInterface extends DleObject {

    private static final long serialVersionUID = 1L;

    private CPUUID gatewayOwner;
    private CPUUID gatewayNetwork;
    private String ipv4Address;

    public CPUUID getGatewayOwner() {
        return gatewayOwner;
    }

    public void setGatewayOwner(CPUUID gatewayOwner) {
        this.gatewayOwner = gatewayOwner;
    }

    public CPUUID getGatewayNetwork() {
        return gatewayNetwork;
    }

    public void setGatewayNetwork(CPUUID gatewayNetwork) {
        this.gatewayNetwork = gatewayNetwork;
    }

    public String getIpv4Address() {
        return ipv4Address;
    }

    public void setIpv4Address(String ipv4Address) {
        this.ipv4Address = ipv4Address;
    }
}
