/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.mgmt_blade.objects.audit_logs;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;

/** Audit-log record of the creation of a domain. */
public class CreateDomainAuditLog extends AbstractConfigChangeAuditLog {

    private static final long serialVersionUID = 1L;

    private CPUUID createdDomainId;

    public CPUUID getCreatedDomainId() {
        return createdDomainId;
    }

    public void setCreatedDomainId(CPUUID createdDomainId) {
        this.createdDomainId = createdDomainId;
    }
}
