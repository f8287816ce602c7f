/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.ngm_api.install_policy;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;

import java.util.Date;

/** The record of a policy installation on a target, made in a work session. */
public class InstallStatus extends DleObject {

    private static final long serialVersionUID = 1L;

    private CPUUID target;
    private CPUUID workSession;
    private Date installDate;

    public CPUUID getTarget() {
        return target;
    }

    public void setTarget(CPUUID target) {
        this.target = target;
    }

    public CPUUID getWorkSession() {
        return workSession;
    }

    public void setWorkSession(CPUUID workSession) {
        this.workSession = workSession;
    }

    public Date getInstallDate() {
        return installDate;
    }

    public void setInstallDate(Date installDate) {
        this.installDate = installDate;
    }
}
