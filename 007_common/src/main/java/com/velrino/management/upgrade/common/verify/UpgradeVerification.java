package com.velrino.management.upgrade.common.verify;

import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

/**
 * 
 * This interface represents a single verification step that will be executed before export or import. 
 *
 */
public interface UpgradeVerification {

	/**
	 * verify the prerequisite.
	 * @param verifyObject - the object containing the information for the verification.
	 * @returns {@link UpgradeVerificationResult#PASS} if success, {@link UpgradeVerificationResult#FAIL} or {@link UpgradeVerificationResult#FAIL_ALL} if failure, and otherwise - {@link UpgradeVerificationResult#SKIP}
	 */
	public UpgradeVerificationResult verify(UpgradeVerificationEnvironment verifyObject);
	
	/**
	 * If the prerequisite fails, this method returns the suggested recommendation to fix the problem.
	 */
	public String getVerificationFailureMessage();
	
	/**
	 * Returns the actions that correct the issue that caused the failure.
	 * @returns the actions to apply.
	 */
	public UpgradeVerificationAction[] getVerifyAction();
	
	/**
	 * If the prerequisite fails, this method gets verification display name.
	 * @returns Verification name.
	 */
	public String getDisplayName();
	
	/**
	 * If the prerequisite fails, this method gets verification severity
	 * @returns INFO, WARNING or ERROR.
	 */
	public UpgradeVerificationFailureSeverity getVerificationFailureSeverity();

}
