/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.threat_emulation.dummy;

import com.velrino.management.dlecommon.ngm_api.DleObject;

public class CpmiTeGeneralSettings extends DleObject {
    private String teFileTypesServiceUrl;
    private String teImagesServiceUrl;

    public String getTeFileTypesServiceUrl() {
        return teFileTypesServiceUrl;
    }

    public void setTeFileTypesServiceUrl(String teFileTypesServiceUrl) {
        this.teFileTypesServiceUrl = teFileTypesServiceUrl;
    }

    public String getTeImagesServiceUrl() {
        return teImagesServiceUrl;
    }

    public void setTeImagesServiceUrl(String teImagesServiceUrl) {
        this.teImagesServiceUrl = teImagesServiceUrl;
    }
}
