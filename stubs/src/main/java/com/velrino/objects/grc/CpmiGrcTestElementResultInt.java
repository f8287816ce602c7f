/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.grc;

import com.velrino.infrastructure.types.CPUUID;

public interface CpmiGrcTestElementResultInt {
    CPUUID getObjId();

    String getName();

    void setName(String name);

    CPUUID getRelevantObject();

    void setRelevantObjectName(String relevantObjectName);
}
