/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.replace_criteria;

import com.velrino.infrastructure.types.CPUUID;

/** Replace every reference to one object, in the objects using it, by a reference to another (the mode says which: all). */
public class ReplaceAllInUsingCriteria {

    private final CPUUID oldUid;
    private final CPUUID newUid;

    public ReplaceAllInUsingCriteria(CPUUID oldUid, CPUUID newUid, ReplaceMode mode) {
        this.oldUid = oldUid;
        this.newUid = newUid;
    }

    public CPUUID getOldUid() {
        return oldUid;
    }

    public CPUUID getNewUid() {
        return newUid;
    }
}
