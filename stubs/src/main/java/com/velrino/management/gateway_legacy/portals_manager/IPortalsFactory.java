/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.gateway_legacy.portals_manager;

import com.velrino.objects.classes.CpmiObjectCkpInt;
import com.velrino.objects.classes.dummy.CpmiPortalSettings;

/** Makes the settings of a new portal of a gateway. */
public interface IPortalsFactory {

    CpmiPortalSettings createPortal(String portalName, CpmiObjectCkpInt gateway);
}
