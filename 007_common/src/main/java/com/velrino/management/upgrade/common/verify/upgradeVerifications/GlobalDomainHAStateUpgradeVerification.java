/*
 * Checks, during the export phase, that the management server for the system domain is active
 * exactly when it is primary, and fails the upgrade check with ERROR severity when the two flags
 * differ. Every public method except the setter reads versionIndependentInterface, so
 * setVersionIndependentInterface must run first. The failure message and display name are picked
 * from the messages table by whether the installation is multi-domain.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.verify.UpgradeVerification;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationAction;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION)
public class GlobalDomainHAStateUpgradeVerification implements UpgradeVerification {

	/**
	 * Holds null until the setter runs; verify, getVerificationFailureMessage and getDisplayName
	 * would then throw NullPointerException.
	 */
	private VersionIndependentInterface versionIndependentInterface;

	// 0: failure message (single domain), 1: failure message (multi domain),
	// 2: display name (single domain), 3: display name (multi domain)
	private static final String[] messages = {
			unscramble(toScrambledChars("")),
			unscramble(toScrambledChars("")),
			unscramble(toScrambledChars("")),
			unscramble(toScrambledChars(""))};

	@Override
	public UpgradeVerificationResult verify(UpgradeVerificationEnvironment environment) {
        // FAIL whenever the two flags disagree: active=true with primary=false fails, while
        // true/true and false/false both pass.
        return ((versionIndependentInterface.isActiveManagement(ObjectsConstants.Domains.SYSTEM_DOMAIN)
                != versionIndependentInterface.isPrimaryManagement(ObjectsConstants.Domains.SYSTEM_DOMAIN))
                ? UpgradeVerificationResult.FAIL
                : UpgradeVerificationResult.PASS);
	}

	@Override
	public UpgradeVerificationAction[] getVerifyAction() {
		// no actions
		return new UpgradeVerificationAction[0];
	}

	@Override
	public String getVerificationFailureMessage() {
        // Single-domain setups read entry 0 and multi-domain setups read entry 1, matching the
        // index legend above the messages table.
        return versionIndependentInterface.isMultiDomain() ? messages[1] : messages[0];
    }

    @Override
    public String getDisplayName() {
        // Display names sit at entries 2 and 3, one past the matching failure messages.
        return versionIndependentInterface.isMultiDomain() ? messages[3] : messages[2];
    }

	@Override
	public UpgradeVerificationFailureSeverity getVerificationFailureSeverity() {
		return UpgradeVerificationFailureSeverity.ERROR;
	}
	public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
		this.versionIndependentInterface = versionIndependentInterface;
	}

    /**
     * Only a one-character input gets its character XORed with a constant; longer inputs are
     * returned as their plain character array.
     */
    private static char[] toScrambledChars(String str) {
        char[] cArr = str.toCharArray();
        if (cArr.length == 1) {
            cArr[0] = (char) (cArr[0] ^ 'e');
        }
        return cArr;
    }

    /**
     * XORs each character in place with one of five keys chosen by index % 5, so positions 0, 5,
     * 10 share a key, and so on; the result is interned.
     */
    private static String unscramble(char[] charArray) {
        char[] cArr = charArray;
        for (int index = 0; index < cArr.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 101;
                    break;
            }
            cArr[index] = (char) (cArr[index] ^ key);
        }
        return new String(cArr).intern();
    }

}
