/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes;

import com.velrino.infrastructure.types.CPUUID;

/** An object that takes part in SIC (secure internal communication). */
public interface CpmiSicObjectInt {
    CPUUID getObjId();

    CPUUID getDomainId();

    String getName();

    void setName(String name);

    String getSicName();

    void setSicName(String sicName);

    void setConnectionState(String connectionState);
}
