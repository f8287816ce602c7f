/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.ngm_api;

/** The kind of work session a login opens. */
public enum LoginWorkSessionType {
    PUBLIC
}
