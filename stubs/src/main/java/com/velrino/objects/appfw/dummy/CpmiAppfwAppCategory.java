/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.appfw.dummy;

import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.objects.appfw.CpmiAppfwAppCategoryInt;

public class CpmiAppfwAppCategory extends DleObject implements CpmiAppfwAppCategoryInt {
    private boolean expired;

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }
}
