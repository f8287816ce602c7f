/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.threat_prevention;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;

public class SimplifiedThreatPolicy extends DleObject {

    private CPUUID threatPreventionMainProfile;

    public CPUUID getThreatPreventionMainProfile() {
        return threatPreventionMainProfile;
    }

    public void setThreatPreventionMainProfile(CPUUID threatPreventionMainProfile) {
        this.threatPreventionMainProfile = threatPreventionMainProfile;
    }
}
