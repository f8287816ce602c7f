/**
 * Tags this package with the upgrade step from V_R81_10 to V_R81_20.
 */
@RelevantVersions(fromVersion = CpUpgradeVersion.V_R81_10, toVersion = CpUpgradeVersion.V_R81_20)
package com.velrino.management.threat.upgrade_import.fromR81_10_ToR81_20;

import com.velrino.management.upgrade.anno.RelevantVersions;
import com.velrino.management.upgrade.objects.CpUpgradeVersion;
