/**
 * Limits every upgrade rule in this package to the R81 to R81_10 upgrade.
 */
@RelevantVersions(fromVersion = CpUpgradeVersion.V_R81, toVersion = CpUpgradeVersion.V_R81_10)
package com.velrino.management.upgradeRules.upgrade_import.fromR81_ToR81_10;

import com.velrino.management.upgrade.anno.RelevantVersions;
import com.velrino.management.upgrade.objects.CpUpgradeVersion;
