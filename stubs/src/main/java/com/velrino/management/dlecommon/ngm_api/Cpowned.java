/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.ngm_api;

/** Base of the parts owned by a stored object, stored as objects of their own. */
public class Cpowned extends DleObject {

    private static final long serialVersionUID = 1L;
}
