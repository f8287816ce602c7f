/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes;

import com.velrino.infrastructure.types.CPUUID;

public interface CpmiClusterMemberInt extends CpmiSicObjectInt {
    CPUUID getOwner();

    void setOwner(CPUUID owner);
}
