/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.ngm_api;

/** Display colour of an object. */
public enum Color {
    BLACK,
    BLUE
}
