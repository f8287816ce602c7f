/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes.dummy;

import com.velrino.management.dlecommon.ngm_api.CpmiOwned;

public class CpmiNat extends CpmiOwned {
    private String validIpaddr;
    private String validIpaddr6;

    public String getValidIpaddr() {
        return validIpaddr;
    }

    public void setValidIpaddr(String validIpaddr) {
        this.validIpaddr = validIpaddr;
    }

    public String getValidIpaddr6() {
        return validIpaddr6;
    }

    public void setValidIpaddr6(String validIpaddr6) {
        this.validIpaddr6 = validIpaddr6;
    }
}
