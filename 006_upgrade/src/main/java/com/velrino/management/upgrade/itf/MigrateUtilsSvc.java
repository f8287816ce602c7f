package com.velrino.management.upgrade.itf;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.objects.UpgradeRuleData;
import com.velrino.management.upgrade.objects.UpgradeVersion;

import java.util.List;

/**
 * Versions known to the upgrade tools and the upgrade-rule data stored in the database.
 */
public interface MigrateUtilsSvc {

    /**
     * The version of the running server.
     */
    UpgradeVersion getServerVersion();

    /**
     * The version of the upgrade tools.
     */
    UpgradeVersion getUpgradeToolsVersion();

    /**
     * The version string for a version name.
     */
    String getVersionFromVersionName(String versionName);

    /**
     * The upgrade-rule data objects stored for a domain.
     */
    List<UpgradeRuleData> getAllUpgradeRulesData(CPUUID domainId);
}
