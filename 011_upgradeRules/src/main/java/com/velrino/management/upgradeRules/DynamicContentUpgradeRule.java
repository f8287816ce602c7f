package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.DynamicContentOverrideInternal;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

@Infrastructure
public class DynamicContentUpgradeRule implements UpgradeRule {
    private static final CPLogger logger = new CPLogger(DynamicContentUpgradeRule.class);

    public UpgradeRuleAction apply(Object input, UpgradeEnvironment upgradeEnvironment) {
        JsonObject container = (JsonObject) input;
        JsonObject dynamicContent = container.get(messages[4]);
        if (dynamicContent != null) {
            // re-wrap the content's text as a JSON string node
            if (!dynamicContent.toString().contains("")) {
                try {
                    ObjectMapper objectMapper = JacksonContext.getObjectMapper();
                    JsonNode newDynamicContentNode = objectMapper.readTree(objectMapper.writeValueAsString(dynamicContent.toString()));
                    JsonObject newDynamicContent = new JsonObject(newDynamicContentNode);
                    container.put(messages[3], newDynamicContent);
                    TdLog.info(logger, messages[0], dynamicContent, newDynamicContent);
                } catch (Exception e) {
                    TdLog.error(logger, messages[2], e);
                }
            } else {
                TdLog.info(logger, messages[1], dynamicContent);
            }
        }
        return UpgradeRuleAction.UPGRADE;
    }

    public Class target() {
        return JsonObject.class;
    }

    @Override
    public Class<?> appliesTo() {
        return DynamicContentOverrideInternal.class;
    }

    private static char[] encodeChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 93;
        }
        return chars;
    }

    private static String decodeString(char[] string) {
        // XOR each char with a key that repeats every five positions
        int length = string.length;
        char chars[] = string;
        for (int i = 0; i<length; i++) {
            switch (i % 5) {
                case (0): {
                    chars[i] ^= 73;
                    break;
                }
                case (1): {
                    chars[i] ^= 76;
                    break;
                }
                case (2): {
                    chars[i] ^= 28;
                    break;
                }
                case (3): {
                    chars[i] ^= 67;
                    break;
                }
                default: {
                    chars[i] ^= 93;
                }
            }
        }
        return new String(chars).intern();
    }

    private static final String[] messages = new String[]{
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars(""))};
}
