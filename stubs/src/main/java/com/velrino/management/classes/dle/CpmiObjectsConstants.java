/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.classes.dle;

import com.velrino.infrastructure.types.CPUUID;

/** Fixed uids of built-in objects. */
public final class CpmiObjectsConstants {

    private CpmiObjectsConstants() {
    }

    public static final class Services {

        /** The built-in service group of web browsing services. */
        public static final CPUUID WEB_BROWSING_GROUP_UID = CPUUID.fromString("b750aa21-69d9-40bc-9bbd-abaf6ca65b73");

        private Services() {
        }
    }
}
