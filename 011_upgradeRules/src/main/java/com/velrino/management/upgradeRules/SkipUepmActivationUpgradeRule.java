/*
 * Turns off two endpoint-related flags on management objects when the upgrade environment asks to
 * skip UEPM activation. apply logs the flags' current values and then sets both to false; any
 * other object, or a run without the flag, is left unchanged. The rule always returns UPGRADE.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.CpmiObjectCkpInt;

@Infrastructure
public class SkipUepmActivationUpgradeRule implements UpgradeRule {
    private static final String logMessage = decodeString(xorChars(""));

    public UpgradeRuleAction apply(Object object, UpgradeEnvironment upgradeEnvironment) {
        CpmiObjectCkpInt cpmiObjectCkpInt = (CpmiObjectCkpInt) object;
        // Both conditions must hold, so non-management objects keep their settings even when the
        // skip flag is set.
        if (upgradeEnvironment.isSkipUepmActivation() && cpmiObjectCkpInt.isManagement()) {
            // Logged before the setters run, so the log records the values as they were before the
            // change.
            TdLog.info(logMessage, cpmiObjectCkpInt.isIntegrityServer(), cpmiObjectCkpInt.isEpsRemotehelp());
            cpmiObjectCkpInt.setIntegrityServer(false);
            cpmiObjectCkpInt.setEpsRemotehelp(false);

        }
        // Returned on both paths, so the object stays in the upgrade whether or not it was
        // changed.
        return UpgradeRuleAction.UPGRADE;
    }

    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiObjectCkpInt.class;
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(char[] chared) {
        // XORs each char in place with one of five keys by index modulo 5, then interns the
        // string.
        for (int i = 0, len = chared.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    chared[i] = (char) (chared[i] ^ 78);
                    break;
                case 1:
                    chared[i] = (char) (chared[i] ^ 127);
                    break;
                case 2:
                    chared[i] = (char) (chared[i] ^ 9);
                    break;
                case 3:
                    chared[i] = (char) (chared[i] ^ 18);
                    break;
                default:
                    chared[i] = (char) (chared[i] ^ 32);
                    break;
            }
        }
        return new String(chared).intern();
    }

    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        // A single char is XORed with the index-4 key; other lengths pass through unchanged.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 32);
        }
        return chars;
    }
}
