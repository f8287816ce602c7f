/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes;

import com.velrino.infrastructure.types.CPUUID;

import java.util.ArrayList;

public interface CpmiGatewayClusterInt extends CpmiObjectCkpInt {
    ArrayList<CPUUID> getClusterMembers();

    void setClusterMembers(ArrayList<CPUUID> clusterMembers);
}
