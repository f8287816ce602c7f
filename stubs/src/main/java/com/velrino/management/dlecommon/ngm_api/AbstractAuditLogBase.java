/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.ngm_api;

/**
 * Base of the audit-log records: the class of the object concerned, the administrator and the time
 * (ms).
 */
public abstract class AbstractAuditLogBase extends DleObject {

    private static final long serialVersionUID = 1L;

    private String displayedObjClassName;
    private String adminName;
    private long time;

    public String getDisplayedObjClassName() {
        return displayedObjClassName;
    }

    public void setDisplayedObjClassName(String displayedObjClassName) {
        this.displayedObjClassName = displayedObjClassName;
    }

    public String getAdminName() {
        return adminName;
    }

    public void setAdminName(String adminName) {
        this.adminName = adminName;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
