/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.threat_rulebase;

import com.velrino.management.dlecommon.ngm_api.DleObject;

public class ThreatBladeAssignment extends DleObject {

    private boolean manageIpsProtectionUpdates;

    public boolean isManageIpsProtectionUpdates() {
        return manageIpsProtectionUpdates;
    }

    public void setManageIpsProtectionUpdates(boolean manageIpsProtectionUpdates) {
        this.manageIpsProtectionUpdates = manageIpsProtectionUpdates;
    }
}
