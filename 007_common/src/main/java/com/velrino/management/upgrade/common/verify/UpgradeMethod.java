package com.velrino.management.upgrade.common.verify;

/**
 * UpgradeMethod - the upgrade/migrate method. A single verification can be run for all methods or for a specific method like CPUSE or Advanced.
 */
public enum UpgradeMethod {
	
    ADVANCED, CPUSE, ALL
}
