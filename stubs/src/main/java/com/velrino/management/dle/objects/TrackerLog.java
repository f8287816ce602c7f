/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dle.objects;

import com.velrino.management.dlecommon.ngm_api.AbstractAuditLogBase;

import java.util.Map;

/** An audit-log record of an operation of the server (not of a change to an object). */
public class TrackerLog extends AbstractAuditLogBase {

    private static final long serialVersionUID = 1L;

    private String operation;
    private String subject;
    private String status;
    private String displayedSimpleFieldsChanges;
    private Map<String, String> additionalFields;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDisplayedSimpleFieldsChanges() {
        return displayedSimpleFieldsChanges;
    }

    public void setDisplayedSimpleFieldsChanges(String displayedSimpleFieldsChanges) {
        this.displayedSimpleFieldsChanges = displayedSimpleFieldsChanges;
    }

    public Map<String, String> getAdditionalFields() {
        return additionalFields;
    }

    public void setAdditionalFields(Map<String, String> additionalFields) {
        this.additionalFields = additionalFields;
    }
}
