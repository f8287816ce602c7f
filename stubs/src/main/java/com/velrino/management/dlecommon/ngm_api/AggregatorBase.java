/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.ngm_api;

/** Base of the objects that gather other objects. */
public class AggregatorBase extends DleObject {

    private static final long serialVersionUID = 1L;
}
