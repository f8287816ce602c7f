package com.velrino.management.threat.upgrade_common;

import com.velrino.infrastructure.types.CPUUID;

/**
 * Constants of the IPS upgrade.
 */
public final class IpsUpgradeConstants {

    private IpsUpgradeConstants() {
    }

    /**
     * Ids of fixed IPS objects that the import rules look for. The id texts are among the hidden
     * strings of this code base and stay blank, as in {@code UpgradeConstants.ObjectsUids}.
     */
    public interface ObjectsUids {
        CPUUID HTTP_SQL_INJECTION_DISTINCT_COMMANDS_OBJID = CPUUID.fromString("");
        CPUUID HTTP_SQL_INJECTION_DISTINCT_COMMANDS_PATTERN_ALL_OBJID = CPUUID.fromString("");
        CPUUID HTTP_SQL_INJECTION_DISTINCT_COMMANDS_PATTERN_ALL_UNDERSCORE_OBJID = CPUUID.fromString("");
        CPUUID HTTP_SQL_INJECTION_DISTINCT_COMMANDS_PATTERN_SP_OBJID = CPUUID.fromString("");
        CPUUID HTTP_SQL_INJECTION_DISTINCT_COMMANDS_PATTERN_SP_UNDERSCORE_OBJID = CPUUID.fromString("");
        CPUUID HTTP_WARM_PATTERN_CHECKPOINT_OBJID = CPUUID.fromString("");
        CPUUID HTTP_WARM_PATTERN_CODERED_OBJID = CPUUID.fromString("");
        CPUUID HTTP_WARM_PATTERN_NIMDA_OBJID = CPUUID.fromString("");
        CPUUID HTTP_WORM_PATTERN_ADWARE_HOTBAR_OBJID = CPUUID.fromString("");
        CPUUID HTTP_WORM_PATTERN_HTR_OVERFLOW_OBJID = CPUUID.fromString("");
        CPUUID HTTP_WORM_PATTERN_MX_SMARTOR_REMOTE_FILE_VULNERABILITY_OBJID = CPUUID.fromString("");
        CPUUID HTTP_WORM_PATTERN_SANITY_A_WORM_OBJID = CPUUID.fromString("");
    }
}
