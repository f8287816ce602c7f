/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.scrubbing.dummy;

import com.velrino.management.dlecommon.ngm_api.DleObject;

public class CpmiSbGeneralSettings extends DleObject {
    private String sbFileTypesServiceUrl;

    public String getSbFileTypesServiceUrl() {
        return sbFileTypesServiceUrl;
    }

    public void setSbFileTypesServiceUrl(String sbFileTypesServiceUrl) {
        this.sbFileTypesServiceUrl = sbFileTypesServiceUrl;
    }
}
