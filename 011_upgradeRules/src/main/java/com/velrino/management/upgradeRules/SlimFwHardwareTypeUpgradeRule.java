/*
 * Upgrade rule that rewrites the slim firmware hardware type on CpmiObjectCkpInt objects. When the
 * current value equals one string from the decodedStrings table, it is replaced with another
 * string from that table and the change is logged. All strings come from a static table that
 * xorDecode fills once, at class load. Any failure, including a null object or a failed cast, is
 * logged and rethrown as CpmGeneralException. Otherwise apply returns UPGRADE, whether or not the
 * value changed.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.CpmiObjectCkpInt;

@Infrastructure
public class SlimFwHardwareTypeUpgradeRule implements UpgradeRule {

    /**
     * These public keys are built at class load through the same toXorChars and xorDecode path as
     * the string table below.
     */
    public static final String ruleKeyOne = xorDecode(toXorChars(""));
    public static final String ruleKeyTwo = xorDecode(toXorChars(""));
    /**
     * Holds the log and exception texts plus the hardware-type strings that apply uses. Index 6 is
     * the value to match and index 7 is its replacement.
     */
    private static final String[] decodedStrings = new String[8];

    static {
        decodedStrings[0] = xorDecode(toXorChars(""));
        decodedStrings[1] = xorDecode(toXorChars(""));
        decodedStrings[2] = xorDecode(toXorChars(""));
        decodedStrings[3] = xorDecode(toXorChars(""));
        decodedStrings[4] = xorDecode(toXorChars(""));
        decodedStrings[5] = xorDecode(toXorChars(""));
        decodedStrings[6] = xorDecode(toXorChars(""));
        decodedStrings[7] = xorDecode(toXorChars(""));
    }

    public UpgradeRuleAction apply(Object objectToBeModified, UpgradeEnvironment upgradeEnvironment) {
        TdLog.trace(decodedStrings[3]);

        try {
            // A null object is turned into a thrown exception inside the try, so it goes through
            // the same logging and wrapping as a failed cast.
            if (objectToBeModified != null) {
                CpmiObjectCkpInt cpmiObjectCkpIn = (CpmiObjectCkpInt) objectToBeModified;
                // The null check keeps compareTo from being called on a null value. An object with
                // no hardware type is left as it is and still reported as UPGRADE.
                if (cpmiObjectCkpIn.getSlimFwHardwareType() != null && cpmiObjectCkpIn.getSlimFwHardwareType().compareTo(decodedStrings[6]) == 0) {
                    TdLog.info(decodedStrings[0], cpmiObjectCkpIn.getObjId(), cpmiObjectCkpIn.getSlimFwHardwareType());
                    cpmiObjectCkpIn.setSlimFwHardwareType(decodedStrings[7]);
                }
            } else {
                throw new Exception(decodedStrings[4]);
            }
        } catch (Exception ex) {
            TdLog.error(decodedStrings[1]);
            throw new CpmGeneralException(decodedStrings[5], null, decodedStrings[2], ex);
        }

        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Both target and appliesTo report CpmiObjectCkpInt.
     */
    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiObjectCkpInt.class;
    }


    private static char[] toXorChars(String strToEncode) {
        char[] array = strToEncode.toCharArray();
        // A one-character input gets one extra XOR here, so its single character is XORed twice in
        // total once xorDecode runs.
        if (array.length == 1) array[0] = (char) (array[0] ^ 76);
        return array;
    }

    /**
     * Each character is XORed in place with a key picked by its index modulo 5, so the keys repeat
     * every five characters. An empty array yields an empty string. The result is interned, so
     * equal decoded strings share one instance.
     */
    private static String xorDecode(char[] array) {
        int length = array.length;
        for (int i = 0; i < length; i++) {
            array[i] = (char) (array[i] ^ twoBitKey(i % 5));
        }
        return new String(array).intern();
    }

    private static int twoBitKey(int i) {
        // Indexes 0 to 3 have their own keys. Because callers pass i % 5, only 4 reaches the
        // default.
        switch (i) {
            case 0:
                return 104;
            case 1:
                return 7;
            case 2:
                return 79;
            case 3:
                return 62;
            default:
                return 76;
        }
    }

}
