/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes.dummy;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.CpmiOwned;

public class CpmiInterface extends CpmiOwned {
    private CPUUID objId;
    private String ownedName;
    private String ipaddr;
    private String ipaddr6;

    public CPUUID getObjId() {
        return objId;
    }

    public void setObjId(CPUUID objId) {
        this.objId = objId;
    }

    public String getOwnedName() {
        return ownedName;
    }

    public void setOwnedName(String ownedName) {
        this.ownedName = ownedName;
    }

    public String getIpaddr() {
        return ipaddr;
    }

    public void setIpaddr(String ipaddr) {
        this.ipaddr = ipaddr;
    }

    public String getIpaddr6() {
        return ipaddr6;
    }

    public void setIpaddr6(String ipaddr6) {
        this.ipaddr6 = ipaddr6;
    }
}
