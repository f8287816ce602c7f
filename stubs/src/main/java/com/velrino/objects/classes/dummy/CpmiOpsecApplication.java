/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes.dummy;

import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.objects.classes.CpmiOpsecApplicationInt;

public class CpmiOpsecApplication extends DleObject implements CpmiOpsecApplicationInt {
    private String sicName;
    private String connectionState;
    private boolean cpmi;
    private boolean lea;
    private CpmiSettings cpmiSettings;
    private CpmiLeaSettings leaSettings;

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

    public boolean isCpmi() {
        return cpmi;
    }

    public void setCpmi(boolean cpmi) {
        this.cpmi = cpmi;
    }

    public boolean isLea() {
        return lea;
    }

    public void setLea(boolean lea) {
        this.lea = lea;
    }

    public CpmiSettings getCpmiSettings() {
        return cpmiSettings;
    }

    public void setCpmiSettings(CpmiSettings cpmiSettings) {
        this.cpmiSettings = cpmiSettings;
    }

    public CpmiLeaSettings getLeaSettings() {
        return leaSettings;
    }

    public void setLeaSettings(CpmiLeaSettings leaSettings) {
        this.leaSettings = leaSettings;
    }
}
