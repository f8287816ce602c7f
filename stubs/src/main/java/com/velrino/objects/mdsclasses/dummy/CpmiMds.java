/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.mdsclasses.dummy;

import com.velrino.management.dlecommon.ngm_api.DleObject;

public class CpmiMds extends DleObject {
    private String ipaddr;
    private String sicName;
    private boolean cpmiPrimary;

    public String getIpaddr() {
        return ipaddr;
    }

    public void setIpaddr(String ipaddr) {
        this.ipaddr = ipaddr;
    }

    public String getSicName() {
        return sicName;
    }

    public void setSicName(String sicName) {
        this.sicName = sicName;
    }

    public boolean isCpmiPrimary() {
        return cpmiPrimary;
    }

    public void setCpmiPrimary(boolean cpmiPrimary) {
        this.cpmiPrimary = cpmiPrimary;
    }
}
