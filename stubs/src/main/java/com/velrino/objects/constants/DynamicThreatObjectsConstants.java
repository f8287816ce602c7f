/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.constants;

import com.velrino.infrastructure.types.CPUUID;

/** Fixed ids of the predefined threat objects (the stand-in numbers them plainly; a seeded store uses the same ids). */
public class DynamicThreatObjectsConstants {
    /** Default id of the predefined "recommended for perimeter" threat profile. */
    public static final CPUUID RecommendedForPerimeterProfileUid = CPUUID.fromString("00000000-0000-0000-0000-000000007101");

    private DynamicThreatObjectsConstants() {
    }
}
