/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.gateway_legacy.portals_manager;

import com.velrino.objects.classes.CpmiObjectCkpInt;
import com.velrino.objects.classes.dummy.CpmiPortalSettings;

/** Makes a portal with the given name on the main address of the gateway. */
public class PortalsFactory implements IPortalsFactory {

    @Override
    public CpmiPortalSettings createPortal(String portalName, CpmiObjectCkpInt gateway) {
        CpmiPortalSettings portal = new CpmiPortalSettings();
        portal.setPortalName(portalName);
        portal.setIpAddress(gateway.getIpaddr());
        return portal;
    }
}
