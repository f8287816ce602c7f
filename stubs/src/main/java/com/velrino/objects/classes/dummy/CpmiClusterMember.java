/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes.dummy;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.objects.classes.CpmiClusterMemberInt;

public class CpmiClusterMember extends DleObject implements CpmiClusterMemberInt {
    private String sicName;
    private String connectionState;
    private CPUUID owner;

    public String getSicName() {
        return sicName;
    }

    public void setSicName(String sicName) {
        this.sicName = sicName;
    }

    public String getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(String connectionState) {
        this.connectionState = connectionState;
    }

    public CPUUID getOwner() {
        return owner;
    }

    public void setOwner(CPUUID owner) {
        this.owner = owner;
    }
}
