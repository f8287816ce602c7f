/*
 * Declares add-on operations tied to a VersionIndependentInterface, returned by getVipi. They
 * cover an IPS package version, checking for and creating silent work sessions, and per-session
 * revision data.
 */
package com.velrino.management.upgrade;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.threat.upgrade_common.IpsRevisionData;

public interface VersionIndependentInterfaceExtender {
    VersionIndependentInterface getVipi();

    Integer getIpsSilentPkgVersionOnMachine();

    boolean isMissingSilentRevisionData(CPUUID workSessionId);

    WorkSession createSilentWorkSession(CPUUID mainIpsSessionId);

    IpsRevisionData getIpsRevisionData(CPUUID sessionUid);
}
