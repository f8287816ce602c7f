/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes.dummy;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.CpmiOwned;

public class CpmiPortalSettings extends CpmiOwned {
    private String portalName;
    private String ipAddress;
    private CPUUID sslCertificate;

    public String getPortalName() {
        return portalName;
    }

    public void setPortalName(String portalName) {
        this.portalName = portalName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public CPUUID getSslCertificate() {
        return sslCertificate;
    }

    public void setSslCertificate(CPUUID sslCertificate) {
        this.sslCertificate = sslCertificate;
    }
}
