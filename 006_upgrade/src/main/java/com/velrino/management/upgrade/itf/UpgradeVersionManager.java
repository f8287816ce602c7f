package com.velrino.management.upgrade.itf;

import com.velrino.management.upgrade.objects.CpUpgradeVersion;
import com.velrino.management.upgrade.objects.UpgradeVersionPath;

/**
 * Knows the chain of versions an import passes through between two versions.
 */
public interface UpgradeVersionManager {

    /**
     * @return the versions from {@code fromCpVersion} to {@code toCpVersion}, in order
     */
    UpgradeVersionPath getUpgradePath(CpUpgradeVersion fromCpVersion, CpUpgradeVersion toCpVersion);
}
