/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.ngm_api;

import com.velrino.infrastructure.types.CPUUID;

/**
 * An audit-log record of a configuration change, ordered by logSequenceId; a record made as part of
 * another names it as parent.
 */
public abstract class AbstractConfigChangeAuditLog extends AbstractAuditLogBase {

    private static final long serialVersionUID = 1L;

    private CPUUID displayedObjId;
    private String applicationName;
    private CPUUID workSessionId;
    private boolean publicSession;
    private long logSequenceId;
    private CPUUID parentAuditLogId;

    public CPUUID getDisplayedObjId() {
        return displayedObjId;
    }

    public void setDisplayedObjId(CPUUID displayedObjId) {
        this.displayedObjId = displayedObjId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public CPUUID getWorkSessionId() {
        return workSessionId;
    }

    public void setWorkSessionId(CPUUID workSessionId) {
        this.workSessionId = workSessionId;
    }

    public boolean isPublicSession() {
        return publicSession;
    }

    public void setPublicSession(boolean publicSession) {
        this.publicSession = publicSession;
    }

    public long getLogSequenceId() {
        return logSequenceId;
    }

    public void setLogSequenceId(long logSequenceId) {
        this.logSequenceId = logSequenceId;
    }

    public CPUUID getParentAuditLogId() {
        return parentAuditLogId;
    }

    public void setParentAuditLogId(CPUUID parentAuditLogId) {
        this.parentAuditLogId = parentAuditLogId;
    }
}
