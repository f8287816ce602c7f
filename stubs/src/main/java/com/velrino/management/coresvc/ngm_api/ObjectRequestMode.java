/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.ngm_api;

/** How strictly a request for an object is checked. */
public enum ObjectRequestMode {
    RELAXED
}
