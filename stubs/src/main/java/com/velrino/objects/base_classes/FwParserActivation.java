/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.base_classes;

import com.velrino.infrastructure.types.CPUUID;

public class FwParserActivation {

    private CPUUID action;

    public CPUUID getAction() {
        return action;
    }

    public void setAction(CPUUID action) {
        this.action = action;
    }
}
