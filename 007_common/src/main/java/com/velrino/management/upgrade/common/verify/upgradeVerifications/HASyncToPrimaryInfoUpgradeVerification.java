/*
 * Informational variant of the HA sync check, registered for the same export phase and MDS setup
 * but with no HA-state restriction. verify runs the parent's shell check only when the parent's
 * isRelevant holds and otherwise passes. When the parent's version test has set lowerVersionFound,
 * the severity drops to INFO and the parent's message is replaced by lowerVersionMessage.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

@RunVerification(
        phase = UpgradeVerificationActionPhase.EXPORT_ACTION,
        setup = UpgradeVerificationSetup.MDS
)
public class HASyncToPrimaryInfoUpgradeVerification extends HASyncToPrimaryUpgradeVerification {

    private static  final String lowerVersionMessage = decode(prepare(""));

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment env) {
        // Calling isRelevant is also what sets lowerVersionFound (through isLowerVersion), so the
        // severity and message getters below depend on verify having run first. When a lower
        // version is found, isRelevant is false and this returns PASS.
        if (super.isRelevant()) {
            return super.verify(env);
        }
        return UpgradeVerificationResult.PASS;
    }

    @Override
    public UpgradeVerificationFailureSeverity getVerificationFailureSeverity(){
        // lowerVersionFound stays false until isRelevant has run, and until then the parent's
        // WARNING is returned.
        if (lowerVersionFound){
            return UpgradeVerificationFailureSeverity.INFO;
        }
        return super.getVerificationFailureSeverity();
    }

    @Override
    public String getVerificationFailureMessage() {
        StringBuilder message = new StringBuilder();
        if (lowerVersionFound){
            message.append(lowerVersionMessage);
            return message.toString();
        }
        return super.getVerificationFailureMessage();
    }

    // First step of decoding an encoded string constant
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // Same preparation step as the other checks, here using 0x6e for one-character inputs.
            chars[0] ^= 0x6e;
        }
        return chars;
    }

    // Decodes an encoded string constant with a repeating five-value XOR key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
