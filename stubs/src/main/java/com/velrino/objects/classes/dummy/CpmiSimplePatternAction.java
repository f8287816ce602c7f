/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes.dummy;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.CpmiOwned;
import com.velrino.objects.classes.CpmiSimplePatternActionInt;

public class CpmiSimplePatternAction extends CpmiOwned implements CpmiSimplePatternActionInt {
    private CPUUID patternDefinition;

    public CPUUID getPatternDefinition() {
        return patternDefinition;
    }

    public void setPatternDefinition(CPUUID patternDefinition) {
        this.patternDefinition = patternDefinition;
    }
}
