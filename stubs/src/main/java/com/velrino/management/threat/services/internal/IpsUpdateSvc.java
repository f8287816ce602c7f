/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.threat.services.internal;

/** The server's IPS update service; the plug-ins only hand it on. */
public class IpsUpdateSvc {
}
