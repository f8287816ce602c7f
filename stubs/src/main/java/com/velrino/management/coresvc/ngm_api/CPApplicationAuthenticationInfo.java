/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.ngm_api;

import com.velrino.infrastructure.types.CPUUID;

/** Login of an application on behalf of an administrator. */
public class CPApplicationAuthenticationInfo {

    private CPUUID onBehalfOfAdmin;
    private String onBehalfOfApplication;
    private String onBehalfOfRemoteIpAddress;

    public CPUUID getOnBehalfOfAdmin() {
        return onBehalfOfAdmin;
    }

    public void setOnBehalfOfAdmin(CPUUID onBehalfOfAdmin) {
        this.onBehalfOfAdmin = onBehalfOfAdmin;
    }

    public String getOnBehalfOfApplication() {
        return onBehalfOfApplication;
    }

    public void setOnBehalfOfApplication(String onBehalfOfApplication) {
        this.onBehalfOfApplication = onBehalfOfApplication;
    }

    public String getOnBehalfOfRemoteIpAddress() {
        return onBehalfOfRemoteIpAddress;
    }

    public void setOnBehalfOfRemoteIpAddress(String onBehalfOfRemoteIpAddress) {
        this.onBehalfOfRemoteIpAddress = onBehalfOfRemoteIpAddress;
    }
}
