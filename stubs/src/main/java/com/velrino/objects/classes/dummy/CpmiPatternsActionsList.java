/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes.dummy;

import com.velrino.management.dlecommon.ngm_api.CpmiOwned;
import com.velrino.management.dlecommon.ngm_api.DleObject;

import java.util.ArrayList;

public class CpmiPatternsActionsList extends DleObject {
    private ArrayList<CpmiOwned> patternsActions;

    public ArrayList<CpmiOwned> getPatternsActions() {
        return patternsActions;
    }

    public void setPatternsActions(ArrayList<CpmiOwned> patternsActions) {
        this.patternsActions = patternsActions;
    }
}
