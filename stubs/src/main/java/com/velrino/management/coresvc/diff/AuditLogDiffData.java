/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.diff;

import java.util.ArrayList;
import java.util.List;

/** Diff input made of whole audit-log entries. */
public class AuditLogDiffData extends DiffInputData {

    private final List<Object> auditLogs;

    public AuditLogDiffData(List<?> auditLogs) {
        this.auditLogs = new ArrayList<>(auditLogs);
    }

    public List<Object> getAuditLogs() {
        return auditLogs;
    }
}
