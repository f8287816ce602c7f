/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.mdsclasses.dummy;

import com.velrino.management.dlecommon.ngm_api.DleObject;

public class CpmiPv1Administrator extends DleObject {
    private String internalPassword;
    private String pv1AuthServer;

    public String getInternalPassword() {
        return internalPassword;
    }

    public void setInternalPassword(String internalPassword) {
        this.internalPassword = internalPassword;
    }

    public String getPv1AuthServer() {
        return pv1AuthServer;
    }

    public void setPv1AuthServer(String pv1AuthServer) {
        this.pv1AuthServer = pv1AuthServer;
    }
}
