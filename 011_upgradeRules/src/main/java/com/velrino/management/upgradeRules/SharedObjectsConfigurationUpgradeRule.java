/*
 * Rewrites a child entry of a SharedObjectsConfiguration stored as JSON. apply reads the child
 * under messages[0] and re-encodes its text with Jackson, then stores the re-encoded value back in
 * the same object under messages[3]. Errors during re-encoding are logged and swallowed, so the
 * rule always reports UPGRADE. target and appliesTo return different classes: apply casts its
 * argument to JsonObject, while appliesTo names the configuration type.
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
import com.velrino.objects.SharedObjectsConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

@Infrastructure
public class SharedObjectsConfigurationUpgradeRule implements UpgradeRule {
    private static final CPLogger logger = new CPLogger(SharedObjectsConfigurationUpgradeRule.class);

    private static final String[] messages = {
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars(""))
    };

    public UpgradeRuleAction apply(Object object, UpgradeEnvironment upgradeEnvironment) {
        JsonObject jo = (JsonObject) object;
        // A missing child returns null, and in that case the object passes through unchanged.
        JsonObject dcmsObject = jo.get(messages[0]);

        if (dcmsObject != null) {
            if (!dcmsObject.toString().contains("")) {
                try {
                    ObjectMapper mapper = JacksonContext.getObjectMapper();

                    // Writing a Java String with writeValueAsString produces a quoted, escaped
                    // JSON string, and readTree of that returns a text node. So if toString yields
                    // T, the stored node is a single string value whose content is T, not a parsed
                    // object.
                    JsonNode dcmsNode = mapper.readTree(mapper.writeValueAsString(dcmsObject.toString()));
                    JsonObject jsonObject = new JsonObject(dcmsNode);
                    // put stores the new value under messages[3]; if an exception occurs before
                    // this line, jo is left as it was.
                    jo.put(messages[3], jsonObject);

                    TdLog.info(logger, messages[4], dcmsObject, jsonObject);

                } catch (Exception e) {
                    // The exception is logged and not rethrown, so one bad object does not stop
                    // the upgrade.
                    TdLog.error(logger, e, messages[2]);
                }
            }
            else {
                TdLog.info(logger, messages[1], dcmsObject);
            }
        }

        return UpgradeRuleAction.UPGRADE;
    }

    public Class target() {
        return JsonObject.class;
    }

    @Override
    public Class<?> appliesTo() {
        return SharedObjectsConfiguration.class;
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(char[] charEd) {
        // Each char is XORed in place with a key chosen by index modulo 5, and the string is
        // interned.
        for (int i = 0, length = charEd.length; i < length; i++) {
            switch (i % 5) {
                case 0: charEd[i] = (char) (charEd[i] ^ 95); break;
                case 1: charEd[i] = (char) (charEd[i] ^ 86); break;
                case 2: charEd[i] = (char) (charEd[i] ^ 91); break;
                case 3: charEd[i] = (char) (charEd[i] ^ 44); break;
                default: charEd[i] = (char) (charEd[i] ^ 9); break;
            }
        }
        return new String(charEd).intern();
    }

    private static char[] xorChars(String string) {
        char[] charArray = string.toCharArray();
        // Only one-char arrays are XORed, with the same key as index 4 in decodeString.
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ 9);
        }
        return charArray;
    }
}
