/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.ngm_api;

/** How a login gets its work session. */
public enum LoginWorkSessionMode {
    START_NEW
}
