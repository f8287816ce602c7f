/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.ngm_api;

/** The short form of a top-level object, as lists show it. */
public class OverviewObject extends DleObject {

    private static final long serialVersionUID = 1L;
}
