/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;

/** What kind of server this is and the mode it runs in: bean properties the start sets. */
public class ServerConfiguration {

    private boolean multiDomain;
    private boolean multiDomainLogger;
    private boolean logServer;
    private boolean smcBackup;
    private boolean standalone;
    private boolean defaultDbMode;
    private boolean upgradeMode;
    private boolean strictUpgradeMode;
    private String smcUserDomainName;
    private CPUUID smcUserDomainUid;

    public boolean isMultiDomain() {
        return multiDomain;
    }

    public void setMultiDomain(boolean multiDomain) {
        this.multiDomain = multiDomain;
    }

    public boolean isMultiDomainLogger() {
        return multiDomainLogger;
    }

    public void setMultiDomainLogger(boolean multiDomainLogger) {
        this.multiDomainLogger = multiDomainLogger;
    }

    public boolean isLogServer() {
        return logServer;
    }

    public void setLogServer(boolean logServer) {
        this.logServer = logServer;
    }

    public boolean isSmcBackup() {
        return smcBackup;
    }

    /** Whether the server holding the domain is an SMC backup: this server's kind (it holds every domain it knows). */
    public boolean isSmcBackup(CPUUID domainId) {
        return smcBackup;
    }

    public void setSmcBackup(boolean smcBackup) {
        this.smcBackup = smcBackup;
    }

    public boolean isStandalone() {
        return standalone;
    }

    public void setStandalone(boolean standalone) {
        this.standalone = standalone;
    }

    public boolean isDefaultDbMode() {
        return defaultDbMode;
    }

    public void setDefaultDbMode(boolean defaultDbMode) {
        this.defaultDbMode = defaultDbMode;
    }

    public boolean isUpgradeMode() {
        return upgradeMode;
    }

    public void setUpgradeMode(boolean upgradeMode) {
        this.upgradeMode = upgradeMode;
    }

    public void setStrictUpgradeMode(boolean strictUpgradeMode) {
        this.strictUpgradeMode = strictUpgradeMode;
    }

    /** Whether the domain's management process is up: the stand-in runs no such processes. */
    public boolean isFwmUp(CPUUID domainId) {
        return false;
    }

    public String getSmcUserDomainName() {
        return smcUserDomainName;
    }

    public void setSmcUserDomainName(String smcUserDomainName) {
        this.smcUserDomainName = smcUserDomainName;
    }

    public CPUUID getSmcUserDomainUid() {
        return smcUserDomainUid;
    }

    public void setSmcUserDomainUid(CPUUID smcUserDomainUid) {
        this.smcUserDomainUid = smcUserDomainUid;
    }
}
