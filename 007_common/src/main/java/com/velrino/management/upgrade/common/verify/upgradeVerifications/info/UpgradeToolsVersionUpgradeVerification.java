/*
 * Adds an informational check to the export phase that @RunBefore orders ahead of
 * LastRevisionUpgradeVerification. Its result, its empty action list and its INFO severity come
 * from InfoMessageUpgradeVerification. It supplies only a fixed failure message and display name,
 * read from a two-entry static table built at class load.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications.info;

import com.velrino.management.upgrade.anno.RunBefore;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.InfoMessageUpgradeVerification;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION)
@RunBefore(types = {LastRevisionUpgradeVerification.class})
public class UpgradeToolsVersionUpgradeVerification extends InfoMessageUpgradeVerification {

    // Index 0 is the failure message and index 1 the display name, the reverse of
    // MultiSiteUpgradeVerification, where index 0 is the display name.
    private static final String[] messages = new String[]{decodeString(toChars("")),
            decodeString(toChars(""))};

    public UpgradeToolsVersionUpgradeVerification() {
    }

    
    @Override
    public String getVerificationFailureMessage() {
        return messages[0];
    }

    @Override
    public String getDisplayName() {
        return messages[1];
    }

    // Only a one-character input is altered; its char is XORed with this class's own value, which
    // differs from the sibling classes.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x65;
        }
        return chars;
    }

    // XOR each character with a key cycling over five values
    private static String decodeString(char[] chars) {
        // Same scheme as the other verifications but with its own five keys, so a table built by
        // one class's decoder cannot be read with another's.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 101;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
