/*
 * Upgrade rule for API profile settings objects: apply logs the object's id with its current
 * automatic-start flag, then sets the flag to true and returns UPGRADE. appliesTo names
 * BaseMgmtApiProfileSettings as the handled type, and target returns the same class. The log tag
 * is built once, at class initialization, by passing a string through the two static char helpers.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.api.objects.profile_settings.BaseMgmtApiProfileSettings;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

@Infrastructure
public class ApiAutomaticStartRule implements UpgradeRule {

    private static final String logTag = unmaskString(toXorChars(""));

    @Override
    public UpgradeRuleAction apply(Object obj, UpgradeEnvironment environment) {
        // The cast relies on the framework passing only instances of the class from appliesTo; any
        // other type throws ClassCastException.
        BaseMgmtApiProfileSettings cf = (BaseMgmtApiProfileSettings) obj;
        // Logging before the setter records the value the object had before this rule ran.
        TdLog.info(logTag, cf.getObjId().toString(), cf.isAutomaticStart());
        // The flag is set with no condition, so objects that are already true are rewritten with
        // the same value.
        cf.setAutomaticStart(true);
        return UpgradeRuleAction.UPGRADE;
    }

    public Class<?> target() {
        return appliesTo();
    }
    @Override
    public Class<?> appliesTo() {
        return BaseMgmtApiProfileSettings.class;
    }

        // Decoding helpers for the obfuscated string constants.
        private static char[] toXorChars(String s) {
            // Works on a fresh char array from toCharArray, so the argument string is not changed;
            // only a one-character input has its char XORed here, and longer input passes through
            // unchanged.
            char[] arr = s.toCharArray();

            if (arr.length == 1) {
                arr[0] = (char) (arr[0] ^ 0x17);
            }

            return arr;
        }
        
        private static String unmaskString(char[] arr) {
            // XORs each char in place with one of five keys chosen by index mod 5, so index 7 uses
            // the case 2 key; intern returns the pooled instance for equal text.
            int l = arr.length;
            for (int i = 0; i < l; i++) {
                switch (i % 5) {
                    case 0:
                        arr[i] = (char) (arr[i] ^ 108);
                        break;
                    case 1:
                        arr[i] = (char) (arr[i] ^ 110);
                        break;
                    case 2:
                        arr[i] = (char) (arr[i] ^ 32);
                        break;
                    case 3:
                        arr[i] = (char) (arr[i] ^ 28);
                        break;
                    default:
                        arr[i] = (char) (arr[i] ^ 23);
                }
            }
            return new String(arr).intern();
        }
         
    
}
