/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.gateway_legacy.portals_manager.portal_triggers;

import com.velrino.objects.classes.CpmiObjectCkpInt;

/** Tells whether a portal is active on a gateway. */
public interface PortalTriggerChecker {

    boolean isPortalActivated(CpmiObjectCkpInt gateway);
}
