/**
 * Attaches RelevantVersions with fromVersion V_R80_40 and toVersion V_R81 to this package of GTP
 * service rules.
 */
@RelevantVersions(fromVersion = CpUpgradeVersion.V_R80_40, toVersion = CpUpgradeVersion.V_R81)
package com.velrino.management.access.upgrade_import.fromR80_40_ToR81;

import com.velrino.management.upgrade.anno.RelevantVersions;
import com.velrino.management.upgrade.objects.CpUpgradeVersion;
