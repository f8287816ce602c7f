/*
 * Rewrites one value inside a single user-center access object identified by a fixed uuid. apply
 * casts the input to JsonObject, reads its uuid field and, only on a match, calls
 * ChangingDefaultValueInFdtVersionFilter, which reads the current string under a fixed key and
 * replaces it with a fixed new value. All other objects pass through untouched but are still
 * reported as UPGRADE. Failures are logged and rethrown as CpmGeneralException.
 */
package com.velrino.management.upgradeRules.upgrade_import.fromR80_40_ToR81;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.anno.RelevantVersions;
import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.CpUpgradeVersion;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.misc.dummy.CpmiUserCenterAccess;

@RelevantVersions(fromVersion = CpUpgradeVersion.V_R80_40, toVersion = CpUpgradeVersion.V_R81)
@RuleId(id = "8d0ac985-0e5d-4bf0-8e37-e10b1ea1d00d", version = 1)
public class CpmiUserCenterAccessUpgradeRule implements UpgradeRule {
    /**
     * Built with the same XOR helpers as encodedStrings and readable from other classes.
     */
    public static final String userCenterProperty = xorCharsToString(stringToXorChars(""));
    private static final CPLogger logger = new CPLogger(CpmiUserCenterAccessUpgradeRule.class);
    private static final String firstEncodedName = xorCharsToString(stringToXorChars(""));
    private static final String secondEncodedName = xorCharsToString(stringToXorChars(""));

    public UpgradeRuleAction apply(Object objectToUpgrade, UpgradeEnvironment environment) {
        try {
            if (objectToUpgrade == null) {
                throw new Exception(encodedStrings[9]);
            }
            JsonObject obj = (JsonObject) objectToUpgrade;
            TdLog.info(logger, encodedStrings[10], obj);
            CPUUID id = obj.getUuid(encodedStrings[5]);
            // only the object with the matching uuid gets its value replaced
            if (id != null && id.toString().toUpperCase().equals(encodedStrings[6])) {
                ChangingDefaultValueInFdtVersionFilter(obj);
            }
        } catch (Exception e) {
            TdLog.error(logger, e, encodedStrings[7]);
            // A null input, a failed cast or a failure during replacement all end here and are
            // wrapped with the original exception as cause.
            throw new CpmGeneralException(encodedStrings[8], null, encodedStrings[4], e);
        }
        // Reached for matched and unmatched objects alike, so the framework always gets UPGRADE
        // unless an exception was thrown.
        return UpgradeRuleAction.UPGRADE;
    }

    private void ChangingDefaultValueInFdtVersionFilter(JsonObject obj) {
        // The current value is read first because replaceValueInObject takes the old value and the
        // new one, not the key.
        String oldValue = obj.getString(encodedStrings[2]);
        TdLog.info(logger, encodedStrings[1], oldValue, encodedStrings[0]);
        obj.replaceValueInObject(oldValue, encodedStrings[3]);
    }

    public Class target() {
        return JsonObject.class;
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiUserCenterAccess.class;
    }

    /**
     * Messages, keys and the target uuid used above, looked up by position and produced once at
     * class load.
     */
    private static final String[] encodedStrings = {
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars(""))
    };

    /**
     * Only a one-character input is changed here, by XOR with 95, before the per-position pass
     * below.
     */
    private static char[] stringToXorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 95;
        }
        return chars;
    }

    private static String xorCharsToString(char[] chars) {
        for (int i = 0, length = chars.length; i < length; ++i) {
            // The XOR key cycles every five positions: 64, 9, 38, 108, 95; index 9 gives 9 % 5 = 4
            // and is XORed with 95.
            switch (i % 5) {
                case 0:
                    chars[i] = (char)(chars[i] ^ 64); break;
                case 1:
                    chars[i] = (char)(chars[i] ^ 9); break;
                case 2:
                    chars[i] = (char)(chars[i] ^ 38); break;
                case 3:
                    chars[i] = (char)(chars[i] ^ 108); break;
                default:
                    chars[i] = (char)(chars[i] ^ 95); break;
            }
        }
        return new String(chars).intern();
    }

}
