/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon;

import com.velrino.infrastructure.types.CPUUID;

/**
 * Ties the object of a domain server in the system domain to the object that stands for the same
 * server inside its own domain: the two ids differ only in the lowest bit of their last digit.
 */
public final class CmaUtils {

    private CmaUtils() {
    }

    public static CPUUID calcCmaObjIdFromSystemaObjId(CPUUID systemObjId) {
        return flip(systemObjId);
    }

    public static CPUUID calcSystemObjIdFromCmaObjId(CPUUID cmaObjId) {
        return flip(cmaObjId);
    }

    private static CPUUID flip(CPUUID id) {
        if (id == null) {
            return null;
        }
        String text = id.toString();
        int last = Character.digit(text.charAt(text.length() - 1), 16) ^ 1;
        return CPUUID.fromString(text.substring(0, text.length() - 1) + Character.forDigit(last, 16));
    }
}
