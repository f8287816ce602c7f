package com.velrino.management.upgrade.common.verify;

/**
 * UpgradeVerificationFailureSeverity - the failure severity.
 */
public enum UpgradeVerificationFailureSeverity {
	
	INFO,WARNING,ERROR
}
