/*
 * Import-phase variant of the active-domains check for MLM setups upgraded by the ADVANCED method.
 * verify returns PASS unconditionally without reading the environment, and the severity is lowered
 * to INFO. The class overrides the failure message with its own decoded text in place of the
 * inherited one.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.upgrade.common.verify.UpgradeMethod;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

@RunVerification(phase = {UpgradeVerificationActionPhase.IMPORT_ACTION},
        setup = {UpgradeVerificationSetup.MLM}, method = {UpgradeMethod.ADVANCED})
public class ActiveDomainsAdvancedUpgradeVerification extends ActiveDomainsUpgradedUpgradeVerification {

    // Decoded once at class load; this is the only text getVerificationFailureMessage returns.
    private static final String failureMessage2 =
            decodeString(xorToChars(""));

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment upgradeVerificationEnvironment) {
        return UpgradeVerificationResult.PASS;
    }

    @Override
    public UpgradeVerificationFailureSeverity getVerificationFailureSeverity() {
        return UpgradeVerificationFailureSeverity.INFO;
    }

	@Override
    public String getVerificationFailureMessage() {
        return failureMessage2;
    }

    private static char[] xorToChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1){
            // XORs the character with 67 only when the input is a single character.
            chars[0] ^= 67;
        }
        return chars;
    }

    private static String decodeString(char[] xorChars) {

        char[] chars = xorChars;
        for (int i = 0, e = chars.length; i < e; i++) {
            // The key depends only on the index modulo five, so every fifth character shares a
            // key.
            chars[i] ^= i % 5 == 0? 21 : (i % 5 == 1? 77 : (i % 5 == 2? 15 : (i % 5 == 3? 70 : 67)));
        }
        String string = new String(chars);
        return string.intern();

    }
}
