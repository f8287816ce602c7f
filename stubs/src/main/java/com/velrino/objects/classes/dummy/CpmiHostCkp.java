/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes.dummy;

import com.velrino.management.dlecommon.ngm_api.CpmiOwned;
import com.velrino.objects.classes.CpmiHostCkpInt;

public class CpmiHostCkp extends CpmiObjectCkp implements CpmiHostCkpInt {
    private boolean reportingServer;
    private CpmiOwned abacusServerSetting;
    private CpmiOwned dataSourceSettings;
    private boolean defineLoggingServers;
    private Integer primaryStandAloneWebUiPort;
    private boolean protectInternalInterfacesOnly;

    public boolean isReportingServer() {
        return reportingServer;
    }

    public void setReportingServer(boolean reportingServer) {
        this.reportingServer = reportingServer;
    }

    public CpmiOwned getAbacusServerSetting() {
        return abacusServerSetting;
    }

    public void setAbacusServerSetting(CpmiOwned abacusServerSetting) {
        this.abacusServerSetting = abacusServerSetting;
    }

    public CpmiOwned getDataSourceSettings() {
        return dataSourceSettings;
    }

    public void setDataSourceSettings(CpmiOwned dataSourceSettings) {
        this.dataSourceSettings = dataSourceSettings;
    }

    public boolean isDefineLoggingServers() {
        return defineLoggingServers;
    }

    public void setDefineLoggingServers(boolean defineLoggingServers) {
        this.defineLoggingServers = defineLoggingServers;
    }

    public Integer getPrimaryStandAloneWebUiPort() {
        return primaryStandAloneWebUiPort;
    }

    public void setPrimaryStandAloneWebUiPort(Integer primaryStandAloneWebUiPort) {
        this.primaryStandAloneWebUiPort = primaryStandAloneWebUiPort;
    }

    public boolean isProtectInternalInterfacesOnly() {
        return protectInternalInterfacesOnly;
    }

    public void setProtectInternalInterfacesOnly(boolean protectInternalInterfacesOnly) {
        this.protectInternalInterfacesOnly = protectInternalInterfacesOnly;
    }
}
