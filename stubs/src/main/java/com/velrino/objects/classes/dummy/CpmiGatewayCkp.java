/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes.dummy;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.objects.classes.CpmiGatewayCkpInt;

import java.util.ArrayList;

public class CpmiGatewayCkp extends CpmiObjectCkp implements CpmiGatewayCkpInt {
    private ArrayList<CPUUID> masters;
    private CpmiLogServers logServers;

    public ArrayList<CPUUID> getMasters() {
        return masters;
    }

    public void setMasters(ArrayList<CPUUID> masters) {
        this.masters = masters;
    }

    public CpmiLogServers getLogServers() {
        return logServers;
    }

    public void setLogServers(CpmiLogServers logServers) {
        this.logServers = logServers;
    }
}
