/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.ngm_api;

/** Whether a session may change objects. */
public enum ConnectionMode {
    READ_ONLY,
    READ_WRITE
}
