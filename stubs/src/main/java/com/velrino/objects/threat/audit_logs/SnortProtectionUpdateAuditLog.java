/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.threat.audit_logs;

import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;

import java.util.ArrayList;
import java.util.List;

public class SnortProtectionUpdateAuditLog extends AbstractConfigChangeAuditLog {

    private SnortRequestOperation operation;
    private List<String> protectionIds = new ArrayList<String>();

    public SnortRequestOperation getOperation() {
        return operation;
    }

    public void setOperation(SnortRequestOperation operation) {
        this.operation = operation;
    }

    public List<String> getProtectionIds() {
        return protectionIds;
    }

    public void setProtectionIds(List<String> protectionIds) {
        this.protectionIds = protectionIds;
    }

    /** What the Snort request did. */
    public enum SnortRequestOperation {
        UPDATE, DELETE_ALL
    }
}
