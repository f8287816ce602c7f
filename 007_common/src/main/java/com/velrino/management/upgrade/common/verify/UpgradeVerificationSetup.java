package com.velrino.management.upgrade.common.verify;

/**
 * UpgradeVerificationSetup - A collection of common setups that are being used in verification phase.
 */
public enum UpgradeVerificationSetup {
	
	SMC, 
	MDS,
	LOG_SERVER,
	MLM,
	EP,
	SMC_BACKUP,
	SMART_1_CLOUD,
	STAND_ALONE, // Stand alone means neither MDS nor MLM machines
	ALL
}
