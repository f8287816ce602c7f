/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.management.dlecommon.ngm_api.DleObject;

/** Tells which of several objects of a class is the original one that a partially upgraded object stands for. */
public abstract class PartiallyUpgradedObjectCondition<T extends DleObject> {

    public abstract boolean isOriginalObject(T object);
}
