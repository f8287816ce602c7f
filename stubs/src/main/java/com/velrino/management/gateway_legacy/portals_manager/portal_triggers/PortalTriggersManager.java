/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.gateway_legacy.portals_manager.portal_triggers;

import com.velrino.objects.classes.CpmiObjectCkpInt;
import com.velrino.objects.classes.dummy.CpmiPortalSettings;

/** Gives the checker of a portal by the portal's name: the portal is active when the gateway carries it. */
public class PortalTriggersManager {

    public PortalTriggerChecker getPortalTriggerCheckerByName(final String portalName) {
        return new PortalTriggerChecker() {
            @Override
            public boolean isPortalActivated(CpmiObjectCkpInt gateway) {
                if (gateway.getPortals() != null) {
                    for (CpmiPortalSettings portal : gateway.getPortals()) {
                        if (portalName.equals(portal.getPortalName())) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };
    }
}
