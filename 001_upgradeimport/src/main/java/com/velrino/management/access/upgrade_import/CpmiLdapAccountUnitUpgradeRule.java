/*
 * Upgrades the JSON form of LDAP account unit objects for versions from R81 to R81_10 by copying a
 * value inside a nested object. apply requires a JsonObject and reads the nested object under one
 * key. It then reads a value under a second key of that nested object and stores it under a third
 * key of the same nested object. The nested object is logged before and after the change. A
 * missing nested object or a missing value ends the rule with a RuntimeException before anything
 * is written.
 */
package com.velrino.management.access.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.anno.RelevantVersions;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.CpUpgradeVersion;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.dummy.CpmiLdapAccountUnit;

@RelevantVersions(fromVersion = CpUpgradeVersion.V_R81, toVersion = CpUpgradeVersion.V_R81_10)
public class CpmiLdapAccountUnitUpgradeRule implements UpgradeRule {

    private static CPLogger logger = new CPLogger(CpmiLdapAccountUnitUpgradeRule.class);

    @Override
    public UpgradeRuleAction apply(Object obj, UpgradeEnvironment upgradeEnvironment) {

        if(!(obj instanceof JsonObject)) {
            // Non-JSON input fails here, before the cast, and target() declares JsonObject as the
            // form this rule receives.
            throw new RuntimeException(messages[0]);
        }
        JsonObject jsonObject = (JsonObject) obj;
        if (jsonObject==null) {
            throw new RuntimeException(messages[7]);
        }

        // The logged top-level value is not checked, so this line runs even when a later check
        // throws.
        TdLog.info(logger, messages[1], jsonObject.get(messages[5]));

        JsonObject nested = jsonObject.get(messages[4]);

        if (nested == null) {
            // Without the nested object there is nothing to copy into, so the rule stops instead
            // of returning a result.
            throw new RuntimeException(messages[8]);
        }

        JsonObject nestedValue = nested.get(messages[6]);
        if (nestedValue == null) {
            // Both checks pass before any write, so an input that fails either one leaves the
            // nested object unchanged.
            throw new RuntimeException(messages[9]);
        }
        TdLog.info(logger, messages[10], nested);
        // Only the nested object is written; the top-level object gets no new key.
        nested.put(messages[2],nestedValue);
        TdLog.info(logger, messages[3], nested);
        return UpgradeRuleAction.UPGRADE;
    }

    @Override
    public Class target() {
        return JsonObject.class;
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiLdapAccountUnit.class;
    }
    /**
     * Eleven texts indexed directly by apply, where indices 7 to 9 are exception texts and the
     * rest are log texts, so inserting or reordering entries shifts every reference.
     */
    private static final String[] messages = new String[]{
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
    };

    // obfuscated string decoding
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x2e;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // Each char is XORed in place with a key chosen by index modulo 5, and the result is
        // interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 46;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
