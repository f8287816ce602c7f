/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes.dummy;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.objects.classes.CpmiGatewayClusterInt;

import java.util.ArrayList;

public class CpmiGatewayCluster extends CpmiObjectCkp implements CpmiGatewayClusterInt {
    private ArrayList<CPUUID> clusterMembers;

    public ArrayList<CPUUID> getClusterMembers() {
        return clusterMembers;
    }

    public void setClusterMembers(ArrayList<CPUUID> clusterMembers) {
        this.clusterMembers = clusterMembers;
    }
}
