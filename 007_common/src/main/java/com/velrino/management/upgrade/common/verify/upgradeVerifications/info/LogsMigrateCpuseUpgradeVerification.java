/*
 * Adds an informational verification that runs in the export phase only for the CPUSE upgrade
 * method. It keeps the inherited verify logic and supplies just a display name and message text,
 * both taken from a static table decoded once when the class loads.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications.info;

import com.velrino.management.upgrade.common.verify.UpgradeMethod;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.InfoMessageUpgradeVerification;

@RunVerification(phase= UpgradeVerificationActionPhase.EXPORT_ACTION, method = UpgradeMethod.CPUSE)
public class LogsMigrateCpuseUpgradeVerification extends InfoMessageUpgradeVerification {

    /**
     * Entry 0 is the display name and entry 1 the message, and both getters depend on this order.
     */
    private static final String[] messages = new String[]{
            decodeXored(toXoredChars("")),
            decodeXored(toXoredChars(""))
    };

    @Override
    public String getDisplayName() {
        return messages[0];
    }

    @Override
    public String getVerificationFailureMessage() {
        return messages[1];
    }

    private static char[] toXoredChars(String password) {
        char[] xoredChars = password.toCharArray();
        if (xoredChars.length == 1) {
            // Only a one-character input is XORed with a fixed character; all other inputs pass
            // through unchanged.
            xoredChars[0] ^= 'i';
        }
        return xoredChars;
    }

    private static String decodeXored(char[] xoredChars) {
        int i = 0;
        for (int length = xoredChars.length;
             length > i;
             i++) {
            // Each character is XORed with the key character at i modulo the key length, so the
            // key repeats every five characters, and the array is modified in place.
            xoredChars[i] = (char) (xoredChars[i] ^ "_\rb.i".charAt(i % "_\rb.i".length()));
        }
        return new String(xoredChars).intern();
    }
}
