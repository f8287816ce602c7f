/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.objects.classes.dummy.CpmiNat;

/** An object with a NAT setting. */
public interface CpmiObjectWithNatInt {
    CPUUID getObjId();

    CpmiNat getNat();
}
