/*
 * Upgrade rule for PolicyAssignment objects that rewrites one JSON field into the pair-array form
 * built by JacksonUpgradeUtils.modifyJSON. The rewrite runs only when
 * JacksonUpgradeUtils.isRelevant passes on a second field. Both field names come from the
 * two-entry table filled in the static block. It always returns UPGRADE, whether or not anything
 * changed.
 */
package com.velrino.management.upgradeRules.upgrade_import.fromR81_10_ToR81_20;

import com.velrino.blades_common.objects.PolicyAssignment;
import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

@RuleId(id = "c30732b8-a42b-430d-ae2b-19d00ea49b66", version = 2)
public class PolicyAssignmentJacksonUpgradeRule implements UpgradeRule {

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

        // The check reads fieldNames[1] while the rewrite targets fieldNames[0]. The boolean
        // returned by modifyJSON is ignored, so a missing field leaves the object unchanged and
        // raises no error.
        if (JacksonUpgradeUtils.isRelevant(objectJacksonStructure, fieldNames[1])) {
            JacksonUpgradeUtils.modifyJSON(objectJacksonStructure, fieldNames[0]);
        }

        return UpgradeRuleAction.UPGRADE;

    }

    @Override
    public Class target() {
        return JsonObject.class;
    }

    @Override
    public Class<?> appliesTo() {
        return PolicyAssignment.class;
    }

    /**
     * Only a single-character input is XORed with a fixed value; longer input is returned as it
     * is.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x76;
        }
        return chars;
    }

    // Decodes an obfuscated string literal
    private static String decode(char[] chars) {
        // XORs each char in place with a value chosen by position mod 5, then interns the
        // resulting string.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
