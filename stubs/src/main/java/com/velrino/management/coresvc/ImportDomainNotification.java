/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;

/** Published when the import of a domain has ended. */
public class ImportDomainNotification implements InterBeanNotificationSvc.Notification {

    /** How the import ended. */
    public enum ImportDomainResult {
        SUCCESS,
        FAILURE
    }

    private final CPUUID domainId;
    private ImportDomainResult result;
    private boolean importToSMCBackup;

    public ImportDomainNotification(CPUUID domainId) {
        this.domainId = domainId;
    }

    public CPUUID getDomainId() {
        return domainId;
    }

    public ImportDomainResult getResult() {
        return result;
    }

    public void setResult(ImportDomainResult result) {
        this.result = result;
    }

    public boolean isImportToSMCBackup() {
        return importToSMCBackup;
    }

    public void setImportToSMCBackup(boolean importToSMCBackup) {
        this.importToSMCBackup = importToSMCBackup;
    }
}
