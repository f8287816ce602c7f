/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.objects_constants;

import com.velrino.infrastructure.types.CPUUID;

/**
 * Fixed ids of the objects every server has. The stand-in numbers them plainly
 * (00000000-0000-0000-0000-00000000nnnn); a seeded store uses the same ids.
 */
public final class ObjectsConstants {

    private ObjectsConstants() {
    }

    static CPUUID fixed(int n) {
        return CPUUID.fromString(String.format("00000000-0000-0000-0000-%012x", n));
    }

    /** The domains every server has. */
    public static final class Domains {
        public static final CPUUID SYSTEM_DOMAIN = fixed(0x101);
        public static final CPUUID GLOBAL_DOMAIN = fixed(0x102);
        public static final CPUUID SMC_USER_DOMAIN = fixed(0x103);
        public static final CPUUID IPS_DOMAIN = fixed(0x104);
        public static final CPUUID APPI_DOMAIN = fixed(0x105);
        public static final CPUUID LOG_DOMAIN = fixed(0x106);
        public static final CPUUID CHECK_POINT_DATA_DOMAIN = fixed(0x107);
        public static final String SMC_USER_DOMAIN_NAME = "SMC User";

        private Domains() {
        }
    }

    /** The folders every server has. */
    public static final class Folders {
        public static final CPUUID ALL_IN_SYSTEM_OBJID = fixed(0x201);
        public static final CPUUID ALL_GLOBALS_IN_SYSTEM_OBJID = fixed(0x202);
        public static final CPUUID ALL_LOCALS_IN_SYSTEM_OBJID = fixed(0x203);
        public static final CPUUID DOMAIN_SYSTEM_FOLDERS_OBJID = fixed(0x204);
        public static final CPUUID GLOBAL_OBJECTS_OBJID = fixed(0x205);

        private Folders() {
        }
    }

    /** The permission profiles every server has. */
    public static final class PermissionRoles {
        public static final CPUUID superUser = fixed(0x301);
        public static final CPUUID MULTI_DOMAIN_SUPER_USER = fixed(0x302);
        public static final CPUUID READ_WRITE_PROFILE = fixed(0x303);
        public static final CPUUID READ_ONLY_WITHOUT_LOGIN = fixed(0x304);
        public static final CPUUID CUSTOMIZE_DEFAULT_PROFILE = fixed(0x305);

        private PermissionRoles() {
        }
    }

    /** Ids of the object store. */
    public static final class ObjectStoreConstants {
        /** The session of published (public) data. */
        public static final CPUUID PUBLIC_SESSION_ID = fixed(0x401);

        private ObjectStoreConstants() {
        }
    }
}
