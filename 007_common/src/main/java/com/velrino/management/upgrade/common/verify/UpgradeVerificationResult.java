package com.velrino.management.upgrade.common.verify;

/**
 * UpgradeVerificationResult - the upgrade/migrate result.
 */
public enum UpgradeVerificationResult {
	
	PASS, // Verification or Action PASSED
	FAIL, // This environment will fail
	SKIP,  // Skip this verification
	FAIL_ALL // All environment will fail, not just this environment
}
