/*
 * Upgrades the JSON form of firewall properties objects for versions from R81 to R81_10. apply
 * requires a JsonObject that already contains one required key. It then sets a second key to true
 * and returns UPGRADE. An input that is not a JsonObject, or that lacks the required key, stops
 * the rule with a RuntimeException before anything is written.
 */
package com.velrino.management.access.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.anno.RelevantVersions;
import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.CpUpgradeVersion;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.dummy.CpmiFirewallProperties;

@RuleId(id = "c5dd2431-7a30-4dd8-a080-8fd1643f3a2e", version = 1)
@RelevantVersions(fromVersion = CpUpgradeVersion.V_R81, toVersion = CpUpgradeVersion.V_R81_10)
public class CpmiFirewallPropertiesUpgradeRule implements UpgradeRule {

    private static CPLogger logger = new CPLogger(CpmiFirewallPropertiesUpgradeRule.class);
    /**
     * Class initialization fills the static messages array before any instance exists, so
     * messages[6] is already set when this instance field is initialized.
     */
    private final String fixedValue = messages[6];

    @Override
    public UpgradeRuleAction apply(Object obj, UpgradeEnvironment upgradeEnvironment) {

        if (!(obj instanceof JsonObject)) {
            // Non-JSON input is rejected before the cast below, and target() names JsonObject as
            // the form this rule works on.
            throw new RuntimeException(messages[3]);
        }
        JsonObject jsonObject = (JsonObject) obj;
        if (jsonObject == null) {
            throw new RuntimeException(messages[0]);
        }

        TdLog.info(logger, messages[4]);
        // The key is checked before any write, so an object missing it is left unmodified when the
        // exception is thrown.
        if (!jsonObject.has(messages[1])) {
            throw new RuntimeException(messages[5]);
        }

        jsonObject.putBoolean(messages[2], true);
        return UpgradeRuleAction.UPGRADE;
    }

    @Override
    public Class target() {
        // The rule works on the JSON representation, while appliesTo names the
        // CpmiFirewallProperties class it stands for.
        return JsonObject.class;
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiFirewallProperties.class;
    }
    private static final String[] messages = new String[]{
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
            chars[0] ^= 0x4f;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // Each char is XORed in place with one of this class's five keys, chosen by index modulo
        // 5, and the result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
