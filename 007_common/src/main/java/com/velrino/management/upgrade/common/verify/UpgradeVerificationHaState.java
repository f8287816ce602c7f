package com.velrino.management.upgrade.common.verify;

/**
 * UpgradeVerificationHaState - the verification HA state.
 */
public enum UpgradeVerificationHaState {
	
    ACTIVE, STANDBY, ALL
}
