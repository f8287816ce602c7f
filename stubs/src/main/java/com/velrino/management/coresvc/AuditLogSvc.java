/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.management.dlecommon.ngm_api.AbstractAuditLogBase;

/** The public face of the audit log ({@link AuditLogInternalSvc} keeps the entries). */
public class AuditLogSvc {

    private AuditLogInternalSvc auditLogInternalSvc;

    public void setAuditLogInternalSvc(AuditLogInternalSvc auditLogInternalSvc) {
        this.auditLogInternalSvc = auditLogInternalSvc;
    }

    public boolean isGloballySuppressAuditLogs() {
        return auditLogInternalSvc.isGloballySuppressAuditLogs();
    }

    /** Logs the entry (the in-memory log keeps it at once, so {@code flush} changes nothing). */
    public void log(AbstractAuditLogBase entry, boolean flush) {
        auditLogInternalSvc.log(entry);
    }
}
