/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.ips;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;

/** Override of an IPS protection's setting in one threat profile. */
public class ThreatIpsProtectionOverride extends DleObject {
    private CPUUID profile;
    private Long protectionId;
    private CPUUID protection;

    public CPUUID getProfile() {
        return profile;
    }

    public void setProfile(CPUUID profile) {
        this.profile = profile;
    }

    public Long getProtectionId() {
        return protectionId;
    }

    public void setProtectionId(Long protectionId) {
        this.protectionId = protectionId;
    }

    public CPUUID getProtection() {
        return protection;
    }

    public void setProtection(CPUUID protection) {
        this.protection = protection;
    }

    /** The name under which the override of a protection in a profile is kept. */
    public static String GetKey(CPUUID profile, CPUUID protection) {
        return profile + "_" + protection;
    }
}
