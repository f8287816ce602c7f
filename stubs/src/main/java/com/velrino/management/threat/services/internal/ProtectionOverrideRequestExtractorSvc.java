/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.threat.services.internal;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.objects.ips.ProtectionOverrideRequest;
import com.velrino.objects.ips.ThreatIpsProtectionOverride;

import java.util.ArrayList;
import java.util.List;

/** Turns a request that overrides protections in profiles into one override per profile and protection. */
public class ProtectionOverrideRequestExtractorSvc {

    public List<ThreatIpsProtectionOverride> extractProtectionOverridesFromRequest(ProtectionOverrideRequest request) {
        List<ThreatIpsProtectionOverride> overrides = new ArrayList<>();
        if (request.getProfiles() == null || request.getProtections() == null) {
            return overrides;
        }
        for (CPUUID profile : request.getProfiles()) {
            for (CPUUID protection : request.getProtections()) {
                ThreatIpsProtectionOverride override = new ThreatIpsProtectionOverride();
                override.setProfile(profile);
                override.setProtection(protection);
                override.setName(ThreatIpsProtectionOverride.GetKey(profile, protection));
                overrides.add(override);
            }
        }
        return overrides;
    }
}
