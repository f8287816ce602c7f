/**
 * Annotates the whole package with the R80.30 to R80.40 upgrade version range.
 */
@RelevantVersions(fromVersion = CpUpgradeVersion.V_R80_30, toVersion = CpUpgradeVersion.V_R80_40)
package com.velrino.management.threat.upgrade_import.fromR80_30_ToR80_40;

import com.velrino.management.upgrade.anno.RelevantVersions;
import com.velrino.management.upgrade.objects.CpUpgradeVersion;
