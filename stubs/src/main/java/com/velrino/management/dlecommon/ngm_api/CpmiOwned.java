/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.ngm_api;

/** A part owned by a legacy (cpmi) object, stored as an object of its own. */
public class CpmiOwned extends DleObject {

    private static final long serialVersionUID = 1L;
}
