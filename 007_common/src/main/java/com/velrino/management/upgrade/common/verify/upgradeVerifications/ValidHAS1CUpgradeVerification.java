/*
 * Smart-1 Cloud, advanced-method export check that passes only when this server is both the active
 * and the primary management in the system domain. It implements UpgradeVerification directly,
 * with no query base class, so it supplies its own failure message, a fixed ERROR severity, a
 * display name and an empty action list. versionIndependentInterface must be injected before
 * verify runs.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.verify.UpgradeMethod;
import com.velrino.management.upgrade.common.verify.UpgradeVerification;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationAction;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION, method = UpgradeMethod.ADVANCED, setup = UpgradeVerificationSetup.SMART_1_CLOUD)
public class ValidHAS1CUpgradeVerification implements UpgradeVerification {
	private VersionIndependentInterface versionIndependentInterface;
	private static final String[] strings = {decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars(""))};

	public ValidHAS1CUpgradeVerification() {
	}

	@Override
	public UpgradeVerificationResult verify(UpgradeVerificationEnvironment environment) {
		// Active and primary gives PASS; if either is false the result is FAIL. The ||
		// short-circuits, so isPrimaryManagement is not called when the server is not active.
		return !this.versionIndependentInterface.isActiveManagement(ObjectsConstants.Domains.SYSTEM_DOMAIN) || !this.versionIndependentInterface.isPrimaryManagement(ObjectsConstants.Domains.SYSTEM_DOMAIN) ? UpgradeVerificationResult.FAIL : UpgradeVerificationResult.PASS;
	}

	@Override
	public String getVerificationFailureMessage() {
		StringBuilder stringBuilder = new StringBuilder();
		// The message is entry 1 followed by entry 0; swapping these appends changes the text.
		stringBuilder.append(strings[1]);
		stringBuilder.append(strings[0]);
		return stringBuilder.toString();
	}

	@Override
	public UpgradeVerificationFailureSeverity getVerificationFailureSeverity() {
		return UpgradeVerificationFailureSeverity.ERROR;
	}

	@Override
	public String getDisplayName() {
		return strings[2];
	}

	@Override
	public UpgradeVerificationAction[] getVerifyAction() {
		// A zero-length array, never null, so callers can loop over it and find no corrective
		// actions.
		return new UpgradeVerificationAction[0];
	}

	public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
		this.versionIndependentInterface = versionIndependentInterface;
	}

	/**
	 * Only a one-character input is changed, by XOR with 123, before decodeString is applied.
	 */
	private static char[] decodeChars(String value) {
		char[] chars;
		if ((chars = value.toCharArray()).length == 1) {
			chars[0] = (char)(chars[0] ^ 123);
		}

		return chars;
	}

	// Reverses the XOR obfuscation of a string constant
	private static String decodeString(char[] chars) {
		// Each character is XORed with one of five keys chosen by index % 5. The interned String
		// is returned.
		for(int index = 0; index < chars.length; ++index) {
			int key;
			switch(index % 5) {
				case 0:
					key = 14;
					break;
				case 1:
					key = 25;
					break;
				case 2:
					key = 88;
					break;
				case 3:
					key = 3;
					break;
				default:
					key = 123;
			}

			chars[index] = (char)(chars[index] ^ key);
		}

		return (new String(chars)).intern();
	}
}
