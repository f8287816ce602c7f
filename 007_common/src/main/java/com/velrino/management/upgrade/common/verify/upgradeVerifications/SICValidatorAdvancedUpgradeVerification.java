/*
 * A variant of SICValidatorUpgradeVerification for the advanced upgrade method, run on a standby
 * machine during the export phase for the listed setups. It lowers every failure to WARNING
 * severity and puts a fixed prefix before the base failure message. The check itself is left to
 * the base class.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.upgrade.common.verify.UpgradeMethod;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationHaState;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;

@RunVerification(
        phase = UpgradeVerificationActionPhase.EXPORT_ACTION,
        method = UpgradeMethod.ADVANCED,
        setup = {UpgradeVerificationSetup.SMC, UpgradeVerificationSetup.MDS, UpgradeVerificationSetup.MLM, UpgradeVerificationSetup.EP, UpgradeVerificationSetup.SMC_BACKUP},
        haState = UpgradeVerificationHaState.STANDBY)
public class SICValidatorAdvancedUpgradeVerification extends SICValidatorUpgradeVerification {

/**
 * @return UpgradeVerificationFailureSeverity The verification failure severity level.
 * @see UpgradeVerificationFailureSeverity
 */
@Override
protected UpgradeVerificationFailureSeverity createUpgradeVerificationFailureSeverity() {
    // Unconditional, so every failure of this variant is reported as a warning.
    return UpgradeVerificationFailureSeverity.WARNING;
}

// Built once at class load by the two helpers below.
private static final String prefix = decodeString(xorToChars(""));

@Override
protected String createUpgradeVerificationFailureMessage() {

    // The prefix is joined with no separator, so any spacing must be part of the prefix itself.
    return prefix + super.createUpgradeVerificationFailureMessage();
}

    // A one-character input is XORed here with the default key before decodeString applies its
    // positional key.
    private static char[] xorToChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1) chars[0] ^= 0x58;
        return chars;
    }

    // Each character is XORed with a key chosen by its index mod 5, and index 4 keeps the default
    // key. The result is interned.
    private static String decodeString(char[] chars) {
        for (int i = 0, tmpLength = chars.length; i < tmpLength; ++i) {
            int key = 0x58;
            switch (i % 5) {
                case 0:
                    key = 0x5f;
                    break;
                case 1:
                    key = 0x3d;
                    break;
                case 2:
                    key = 0x35;
                    break;
                case 3:
                    key = 0x34;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }

}
