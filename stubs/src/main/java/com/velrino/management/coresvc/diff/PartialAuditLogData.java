/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.diff;

import java.util.ArrayList;
import java.util.List;

/** Diff input made of partial records (selected fields of the logged changes). */
public class PartialAuditLogData extends DiffInputData {

    private final List<PartialObject> partialAuditLogs;

    public PartialAuditLogData(List<PartialObject> partialAuditLogs) {
        this.partialAuditLogs = new ArrayList<>(partialAuditLogs);
    }

    public List<PartialObject> getPartialAuditLogs() {
        return partialAuditLogs;
    }
}
