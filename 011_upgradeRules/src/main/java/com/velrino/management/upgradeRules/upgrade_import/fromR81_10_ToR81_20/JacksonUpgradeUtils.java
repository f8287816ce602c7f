/*
 * Rewrites the array held at index 1 of a named field into an array of two-element arrays, each
 * pairing the CPUUID class name with one original element's string form, and offers a check that
 * tells whether that rewrite is still pending. Callers run isRelevant first and modifyJSON only
 * when it returns true. Both methods work on the same layout, where index 1 of the field holds the
 * values. They share one logger and one message table, both built in the static block.
 */
package com.velrino.management.upgradeRules.upgrade_import.fromR81_10_ToR81_20;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.JsonObjectIterator;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.PackageVersion;
import com.fasterxml.jackson.databind.node.ArrayNode;

public class JacksonUpgradeUtils {
    /**
     * Entries 0 and 1 feed the two debug lines in isRelevant, and entry 2 feeds the info line in
     * modifyJSON.
     */
    private static final String[] logMessages;
    private static final CPLogger logger;

    static {
        logMessages = new String[]{decode(toChars("")),
                decode(toChars("")),
                decode(toChars(""))};
        logger = new CPLogger(JacksonUpgradeUtils.class);
    }

    /**
     * Returns false and leaves the object untouched when the field or its index-1 element is
     * missing; otherwise it rewrites index 1 and returns true. Example: an index 1 holding [u1,
     * u2] becomes [[CPUUID class name, u1], [CPUUID class name, u2]].
     */
    public static boolean modifyJSON(JsonObject jsonObject, String fieldName) {
        JsonObject fieldObject = jsonObject.get(fieldName);

        if (fieldObject.isNull())
            return false;

        JsonObject objectToMigrate = fieldObject.getFromArray(1);

        if (objectToMigrate.isNull()) {
            return false;
        }

        JsonObjectIterator it = objectToMigrate.getIterator();

        ObjectMapper objectMapper = JacksonContext.getObjectMapper();

        ArrayNode arrayNode = objectMapper.createArrayNode();

        while (it.hasNext()) {
            ArrayNode jsonClass = objectMapper.createArrayNode();
            jsonClass.add(CPUUID.class.getName());
            jsonClass.add(it.next().toString().replace("", ""));
            arrayNode.add(jsonClass);
        }

        JsonObject newObject = new JsonObject(objectMapper.valueToTree(arrayNode));

        TdLog.info(logger, logMessages[2], fieldName, objectToMigrate, newObject);

        // Removing the old value and then inserting at the same index keeps the array length and
        // puts the new value where the old one was.
        fieldObject.removeFromArray(1);
        fieldObject.insertToArray(1, newObject);

        return true;
    }

    // Returns the version of the Jackson databind library
    private static Version getJacksonVersion() {
        return PackageVersion.VERSION;
    }

    /**
     * True only when index 1 of the field is present and non-empty and its first element is not
     * itself an array. Once modifyJSON has rewritten the same field, that first element is an
     * array, so the check turns false and the rewrite is not repeated.
     */
    public static boolean isRelevant(JsonObject jsonObject, String fieldName) {

        JsonObject objectToCheck = jsonObject.get(fieldName);

        if (objectToCheck.isNull())
            return false;

        objectToCheck = objectToCheck.getFromArray(1);

        if (objectToCheck.isNull() || objectToCheck.size() <= 0)
            return false;

        TdLog.debug(logger, logMessages[0],
                objectToCheck.getFromArray(0).getJsonNode().toString());
        TdLog.debug(logger, logMessages[1],
                objectToCheck.getFromArray(0).getJsonNode().isArray());

        return !objectToCheck.getFromArray(0).getJsonNode().isArray();
    }

    /**
     * Only a single-character input has its char XORed with a fixed value; longer input passes
     * through unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x1b;
        }
        return chars;
    }

    // Decodes an obfuscated string literal
    private static String decode(char[] chars) {
        // Each char is XORed in place with a value chosen by its position mod 5, so positions 0, 5
        // and 10 share a value. The result is interned, so equal strings share one instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
