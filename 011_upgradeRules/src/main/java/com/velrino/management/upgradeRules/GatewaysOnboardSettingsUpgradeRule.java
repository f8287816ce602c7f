/*
 * Upgrade rule for GatewaysOnboardSettings entities, which it receives as JsonObject, that reads
 * the member at keys[4] and, when its text passes a check, rebuilds it as a JSON node stored under
 * keys[0]. Every field name and log text comes from the static keys table, built once at class
 * load by the two private char helpers. apply returns UPGRADE on every path, including an absent
 * member or a failed conversion, so a failure shows only in the error log.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.GatewaysOnboardSettings;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

@Infrastructure
public class GatewaysOnboardSettingsUpgradeRule implements UpgradeRule {
    private static final CPLogger LOG = new CPLogger(GatewaysOnboardSettingsUpgradeRule.class);
    /**
     * Field names and log texts, addressed by index; filled once in the static block and never
     * changed afterwards.
     */
    private static final String[] keys;

    static {
        String[] strings = new String[5];
        strings[0] = decodeString(decodeChars(""));
        strings[1] = decodeString(decodeChars(""));
        strings[2] = decodeString(decodeChars(""));
        strings[3] = decodeString(decodeChars(""));
        strings[4] = decodeString(decodeChars(""));
        keys = strings;
    }

    public UpgradeRuleAction apply(Object entity, UpgradeEnvironment upgradeEnvironment) {
        JsonObject jsonObj = (JsonObject) entity;

        JsonObject sicResult = jsonObj.get(keys[4]);
        if (sicResult != null) {
            if (!sicResult.toString().contains("")) {
                try {
                    ObjectMapper json = JacksonContext.getObjectMapper();
                    // writeValueAsString on a String yields a quoted, escaped JSON string literal,
                    // so readTree returns a text node holding the member's text instead of parsing
                    // that text as an object.
                    JsonNode node = json.readTree(json.writeValueAsString(sicResult.toString()));
                    JsonObject tmp = new JsonObject(node);
                    jsonObj.put(keys[0], tmp);
                    TdLog.info(LOG, keys[2], sicResult, tmp);
                } catch (Exception e) {
                    TdLog.error(LOG, e, keys[3]);
                }
            } else {
                TdLog.info(LOG, keys[1], sicResult);
            }
        }
        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * The entity reaches the rule in JSON form, which is why apply casts to JsonObject.
     */
    public Class target() {
        return JsonObject.class;
    }

    @Override
    public Class<?> appliesTo() {
        return GatewaysOnboardSettings.class;
    }

    /**
     * Only a one-char input is changed, by XOR with a fixed value; any other length comes back as
     * the input's char array.
     */
    private static char[] decodeChars(String codechars) {
        char[] str = codechars.toCharArray();
        if (str.length == 1)
            str[0] = (char) (str[0] ^ 110);
        return str;
    }

    /**
     * Each char is XORed in place with one of five fixed values picked by index mod 5, so index 7
     * uses the same value as index 2; the result is interned.
     */
    private static String decodeString(char[] str) {
        for (int i = 0, len = str.length; i < len; i++)
            str[i] = (char) (str[i] ^ ((i % 5 == 0) ? 51 : (i % 5 == 1) ? 116 : (i % 5 == 2) ? 87 : (i % 5 == 3) ? 121 : 110));
        return new String(str).intern();
    }
}
