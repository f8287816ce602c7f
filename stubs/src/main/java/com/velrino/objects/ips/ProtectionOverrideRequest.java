/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.ips;

import com.velrino.infrastructure.types.CPUUID;

import java.util.List;

/** A request to override protections in profiles. */
public class ProtectionOverrideRequest {
    private List<CPUUID> profiles;
    private List<CPUUID> protections;

    public List<CPUUID> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<CPUUID> profiles) {
        this.profiles = profiles;
    }

    public List<CPUUID> getProtections() {
        return protections;
    }

    public void setProtections(List<CPUUID> protections) {
        this.protections = protections;
    }
}
