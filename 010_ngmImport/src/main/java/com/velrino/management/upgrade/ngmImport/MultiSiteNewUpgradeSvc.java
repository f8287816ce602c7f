/*
 * Declares the upgrade operations that multi-site import code calls: syncing the system and SMC
 * backup domains, starting and stopping FWM and CMA instances by IP or domain, managing CP
 * watchdog processes, running timed shell commands and stopping logging.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;

public interface MultiSiteNewUpgradeSvc {
    void syncSystemDomain(ImportSecondaryRequest request);

    void syncSmcBackupDomain(CPUUID exportId);

    void startFwm(boolean dbMigration , boolean needToDeletePrimaryLicense);

    void startCmaByIp(String primarySiteIP);

    void stopCmaByIp(String primarySiteIP);

    void stopFwm(boolean inLocalhost);

    void startProcessWithCpWatchdog (String processName, String script, String path);

    void stopProcessWithCpWatchdog (String processName);

    void startCma(CPUUID domainId, String cpwdName);

    void stopCma(String cpwdName);

    boolean executeShellCommand (String command, int timeoutInSeconds);

    void stopLoggingProcess();
}
