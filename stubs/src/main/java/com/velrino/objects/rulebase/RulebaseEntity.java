/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.rulebase;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;

public class RulebaseEntity extends DleObject {

    private CPUUID owner;
    private CPUUID parent;
    private int position;
    private Shared shared;

    public CPUUID getOwner() {
        return owner;
    }

    public void setOwner(CPUUID owner) {
        this.owner = owner;
    }

    public CPUUID getParent() {
        return parent;
    }

    public void setParent(CPUUID parent) {
        this.parent = parent;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Shared getShared() {
        return shared;
    }

    public void setShared(Shared shared) {
        this.shared = shared;
    }

    /** Whether a section is the section of a shared rulebase attached here. */
    public enum Shared {
        ATTACHED
    }
}
