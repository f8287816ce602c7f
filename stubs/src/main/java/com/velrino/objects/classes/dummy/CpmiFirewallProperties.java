/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes.dummy;

import com.velrino.management.dlecommon.ngm_api.DleObject;

public class CpmiFirewallProperties extends DleObject {
    private Integer hostCertsKeySize;
    private Integer userCertsKeySize;

    public Integer getHostCertsKeySize() {
        return hostCertsKeySize;
    }

    public void setHostCertsKeySize(Integer hostCertsKeySize) {
        this.hostCertsKeySize = hostCertsKeySize;
    }

    public Integer getUserCertsKeySize() {
        return userCertsKeySize;
    }

    public void setUserCertsKeySize(Integer userCertsKeySize) {
        this.userCertsKeySize = userCertsKeySize;
    }
}
