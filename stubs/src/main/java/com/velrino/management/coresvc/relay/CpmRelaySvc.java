/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.relay;

/** Relays requests to the management services of other servers (the plug-ins only hold a reference to it). */
public class CpmRelaySvc {
}
