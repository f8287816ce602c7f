/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.semsyncclasses.dummy;

import com.velrino.management.dlecommon.ngm_api.DleObject;

public class CpmiSemCpNetworkObject extends DleObject {
    private String ipAddress4;

    public String getIpAddress4() {
        return ipAddress4;
    }

    public void setIpAddress4(String ipAddress4) {
        this.ipAddress4 = ipAddress4;
    }
}
