/*
 * Runs during the import action on a standby HA member using the ADVANCED method, for the same
 * five setups as its CPUSE sibling. It overrides the inherited behaviour so that verify returns
 * PASS every time. The severity and message getters return fixed values, INFO and a message
 * decoded once at class load by xorToChars and decodeString.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.upgrade.common.verify.UpgradeMethod;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationHaState;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

@RunVerification(
        phase = UpgradeVerificationActionPhase.IMPORT_ACTION,
        haState = UpgradeVerificationHaState.STANDBY,
        method = UpgradeMethod.ADVANCED,
        setup = {
                UpgradeVerificationSetup.SMC,
                UpgradeVerificationSetup.MDS,
                UpgradeVerificationSetup.MLM,
                UpgradeVerificationSetup.EP,
                UpgradeVerificationSetup.SMC_BACKUP
        }
)
public class PrimaryUpgradedUpgradeAdvancedVerification extends PrimaryUpgradedUpgradeVerification {

    // This string is decoded once during static initialisation. It is then returned unchanged by
    // every call to getVerificationFailureMessage.
    private static final String failureMessage4 = decodeString(xorToChars(""));
    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment environment) {
        // Returns PASS for any environment, including null, because the argument is never read.
        return UpgradeVerificationResult.PASS;
    }

    @Override
    public UpgradeVerificationFailureSeverity getVerificationFailureSeverity() {
        // The INFO severity is fixed and does not depend on any environment or result.
        return UpgradeVerificationFailureSeverity.INFO;
    }


    @Override
    public String getVerificationFailureMessage() {
        return failureMessage4;
    }

    // Copies the input into a new char array. A one-character input first has that character XORed
    // with 89. Together with the position-0 key 24 in decodeString, its net XOR is 89 ^ 24 = 65.
    private static char[] xorToChars(final String message) {
        final char[] ret = message.toCharArray();
        if (ret.length == 1) {
            ret[0] ^= 89;
        }
        return ret;
    }

    private static String decodeString(final char[] encoded) {
        // XORs each character in place with a key that cycles by position mod 5 through 24, 109,
        // 24, 54 and 89. For example, index 3 uses 54. The decoded string is interned.
        final char[] result = encoded;
        for (int i = 0, len = result.length; i < len; i++) {
            result[i] = (char) (result[i] ^ (
                    i % 5 == 0 ? 24
                            : i % 5 == 1 ? 109
                            : i % 5 == 2 ? 24
                            : i % 5 == 3 ? 54
                            : 89));
        }
        return new String(result).intern();
    }
}
