/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes.dummy;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.CpmiOwned;

import java.util.ArrayList;

public class CpmiLogServers extends CpmiOwned {
    private ArrayList<CPUUID> sendAlertsTo;
    private ArrayList<CPUUID> sendLogsTo;
    private ArrayList<CPUUID> sendSyslogsTo;
    private ArrayList<CPUUID> backupLogServers;
    private boolean selfLogServer;

    public ArrayList<CPUUID> getSendAlertsTo() {
        return sendAlertsTo;
    }

    public void setSendAlertsTo(ArrayList<CPUUID> sendAlertsTo) {
        this.sendAlertsTo = sendAlertsTo;
    }

    public ArrayList<CPUUID> getSendLogsTo() {
        return sendLogsTo;
    }

    public void setSendLogsTo(ArrayList<CPUUID> sendLogsTo) {
        this.sendLogsTo = sendLogsTo;
    }

    public ArrayList<CPUUID> getSendSyslogsTo() {
        return sendSyslogsTo;
    }

    public void setSendSyslogsTo(ArrayList<CPUUID> sendSyslogsTo) {
        this.sendSyslogsTo = sendSyslogsTo;
    }

    public ArrayList<CPUUID> getBackupLogServers() {
        return backupLogServers;
    }

    public void setBackupLogServers(ArrayList<CPUUID> backupLogServers) {
        this.backupLogServers = backupLogServers;
    }

    public boolean isSelfLogServer() {
        return selfLogServer;
    }

    public void setSelfLogServer(boolean selfLogServer) {
        this.selfLogServer = selfLogServer;
    }
}
