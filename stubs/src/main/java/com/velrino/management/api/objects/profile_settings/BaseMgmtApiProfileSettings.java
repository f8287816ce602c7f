/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.api.objects.profile_settings;

import com.velrino.management.dlecommon.ngm_api.DleObject;

/** Settings of the management API server. */
public class BaseMgmtApiProfileSettings extends DleObject {

    private static final long serialVersionUID = 1L;

    private boolean automaticStart;

    public boolean isAutomaticStart() {
        return automaticStart;
    }

    public void setAutomaticStart(boolean automaticStart) {
        this.automaticStart = automaticStart;
    }
}
