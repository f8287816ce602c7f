/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.appfw;

import com.velrino.infrastructure.types.CPUUID;

public interface CpmiAppfwAppCategoryInt {
    CPUUID getObjId();

    String getName();

    boolean isExpired();

    void setExpired(boolean expired);
}
