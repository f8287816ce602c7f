/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.classes.dle;

import com.velrino.management.dlecommon.ngm_api.VisualisedCheckPointObject;

/** Short form of a network object that has a main IP address. */
public class CpmiObjectWithIpaddrOverview extends VisualisedCheckPointObject {

    private static final long serialVersionUID = 1L;

    private String ipAddress;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
