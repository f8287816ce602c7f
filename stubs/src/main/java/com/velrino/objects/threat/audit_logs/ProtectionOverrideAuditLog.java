/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.threat.audit_logs;

import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;
import com.velrino.objects.ips.ProtectionOverrideRequest;

import java.util.HashSet;
import java.util.Set;

public class ProtectionOverrideAuditLog extends AbstractConfigChangeAuditLog {

    private OverrideRequestOperation operation;
    private Set<ProtectionOverrideRequest> overrideRequests = new HashSet<ProtectionOverrideRequest>();

    public OverrideRequestOperation getOperation() {
        return operation;
    }

    public void setOperation(OverrideRequestOperation operation) {
        this.operation = operation;
    }

    public Set<ProtectionOverrideRequest> getOverrideRequests() {
        return overrideRequests;
    }

    public void setOverrideRequests(Set<ProtectionOverrideRequest> overrideRequests) {
        this.overrideRequests = overrideRequests;
    }

    /** What the override request did. */
    public enum OverrideRequestOperation {
        REMOVE, CLEAR_STAGING, REMOVE_BY_QUERY_FILTER
    }
}
