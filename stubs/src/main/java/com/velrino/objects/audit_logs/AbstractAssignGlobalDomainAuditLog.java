/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.audit_logs;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;

public abstract class AbstractAssignGlobalDomainAuditLog extends AbstractConfigChangeAuditLog {

    private CPUUID peerDomainId;
    private CPUUID peerDomainWorkSessionId;

    public CPUUID getPeerDomainId() {
        return peerDomainId;
    }

    public void setPeerDomainId(CPUUID peerDomainId) {
        this.peerDomainId = peerDomainId;
    }

    public CPUUID getPeerDomainWorkSessionId() {
        return peerDomainWorkSessionId;
    }

    public void setPeerDomainWorkSessionId(CPUUID peerDomainWorkSessionId) {
        this.peerDomainWorkSessionId = peerDomainWorkSessionId;
    }
}
