/*
 * Upgrade rule for PolicyWithLayers objects that rewrites one JSON field into the pair-array form
 * built by JacksonUpgradeUtils.modifyJSON. The rewrite runs only when
 * JacksonUpgradeUtils.isRelevant passes on another field. Field names come from the two-entry
 * table built in the static block. It always returns UPGRADE, whether or not a change was made.
 */
package com.velrino.management.upgradeRules.upgrade_import.fromR81_10_ToR81_20;

import com.velrino.blades_common.objects.PolicyWithLayers;
import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

@RuleId(id = "0815096c-b038-49e4-a871-21d8eab007a8", version = 2)
public class PolicyJacksonUpgradeRule implements UpgradeRule {

    private static final String[] fieldNames;

    public static final String ruleLabel;

    static {
        String[] values = new String[2];
        ruleLabel = decode(toChars(""));
        values[0] = decode(toChars(""));
        values[1] = decode(toChars(""));
        fieldNames = values;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public UpgradeRuleAction apply(Object objectStructure, UpgradeEnvironment upgradeEnvironment) {

        JsonObject objectJacksonStructure = (JsonObject) objectStructure;

        // The check reads fieldNames[0] and the rewrite targets fieldNames[1]. Any false result
        // from modifyJSON is dropped, so an absent field simply leaves the object as it was.
        if (JacksonUpgradeUtils.isRelevant(objectJacksonStructure, fieldNames[0])) {
            JacksonUpgradeUtils.modifyJSON(objectJacksonStructure, fieldNames[1]);
        }

        return UpgradeRuleAction.UPGRADE;

    }

    @Override
    public Class target() {
        return JsonObject.class;
    }

    @Override
    public Class<?> appliesTo() {
        return PolicyWithLayers.class;
    }

    /**
     * Only a single-character input is XORed with a fixed value; longer input is returned
     * unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x61;
        }
        return chars;
    }

    // Decodes an obfuscated string literal
    private static String decode(char[] chars) {
        // XORs each char in place with a value chosen by position mod 5, then interns the result.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
