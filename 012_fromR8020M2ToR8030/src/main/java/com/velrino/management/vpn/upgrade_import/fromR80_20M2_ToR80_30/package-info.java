/**
 * Limits this package's rules to upgrades from version R80_20 to R80_30.
 */
@RelevantVersions(fromVersion = CpUpgradeVersion.V_R80_20, toVersion = CpUpgradeVersion.V_R80_30)
package com.velrino.management.vpn.upgrade_import.fromR80_20M2_ToR80_30;

import com.velrino.management.upgrade.anno.RelevantVersions;
import com.velrino.management.upgrade.objects.CpUpgradeVersion;
