/*
 * Runs on new-profile objects and edits two optional nodes nested under one child node of the
 * profile. If the first node's identifier string equals a fixed value, a fixed string is written
 * into it. If the second node's string field equals another fixed value, a fixed string is written
 * into that node. A missing parent or child node skips the matching edit, and every path,
 * including an exception, returns UPGRADE. Keys, comparison values and new values are all read
 * from stringTable by index.
 */
package com.velrino.management.threat.upgrade_import.fromR81_10_ToR81_20;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.anti_malware.dummy.CpmiArmadaNewProfile;
import com.velrino.objects.classes.CpmiObjectCkpInt;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Fixes threat emulation and zero phishing settings in threat prevention profiles.
 */

@RuleId(id = "89f59294-7ef9-467e-a61a-f2423ad054e1", version = 1)
@RunAfter(types = CpmiObjectCkpInt.class)
public class ThreatPreventionProfilesFixTeSettingsUpgradeRule implements UpgradeRule {


    private final static CPLogger logger = new CPLogger(com.velrino.management.threat.upgrade_import.fromR81_10_ToR81_20.ThreatPreventionProfilesFixTeSettingsUpgradeRule.class);

	/**
	 * Built once at class load through encodeToChars and decodeToString. apply depends on each
	 * index holding the key, value or log text it expects.
	 */
	private final static String[] stringTable = {
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),

};

    @Override
    public UpgradeRuleAction apply(Object objectToModify, UpgradeEnvironment environment) {

        try {

            JsonObject protectionObj = (JsonObject) objectToModify;
            // The name field must be present; if it is missing, toString throws, the catch logs
            // the error and no edits are made.
            String protectionName = protectionObj.<JsonObject>get(stringTable[6]).toString();
            TdLog.info(logger, stringTable[10], protectionName);

            JsonObject protectionJsonObject = protectionObj.<JsonObject>get(stringTable[4]);

            // Without this parent node, neither of the two edits below runs.
            if (protectionJsonObject != null)
            {
                JsonObject teProtectionJsonObject = protectionJsonObject.<JsonObject>get(stringTable[9]);
                JsonObject zeroPhishingJsonObject = protectionJsonObject.<JsonObject>get(stringTable[0]);

                if (teProtectionJsonObject != null)
                {
                    TdLog.info(logger, stringTable[14]);
                    String protectionIdentifier = teProtectionJsonObject.getString(stringTable[11]);

                    // Only an exact string match triggers the rewrite; any other identifier leaves
                    // the node as it is.
                    if (protectionIdentifier.equals(stringTable[13])) {
                        TdLog.info(logger, stringTable[3]);

                        ObjectMapper mapper = JacksonContext.getObjectMapper();
                        // valueToTree turns the plain string into a JSON text node, which is
                        // wrapped in a JsonObject so it can be stored in the nested node.
                        teProtectionJsonObject.put(stringTable[7], new JsonObject(mapper.valueToTree(stringTable[2])));
                    }
                }

                if (zeroPhishingJsonObject != null)
                {
                    // The two branches are independent, so either node, both or neither may change
                    // in one call.
                    if (zeroPhishingJsonObject.getString(stringTable[8]).equals(stringTable[5]))
                    {
                        TdLog.info(logger, stringTable[15]);

                        ObjectMapper mapper = JacksonContext.getObjectMapper();

                        zeroPhishingJsonObject.put(stringTable[12],  new JsonObject(mapper.valueToTree(stringTable[1])));

                    }
                }
            }


            return UpgradeRuleAction.UPGRADE;
        }
        catch (Exception ex) {
            // The error is logged and swallowed, and any edit made before the failure stays in the
            // object.
            TdLog.error(logger, ex, ex.getMessage());
        }
        return UpgradeRuleAction.UPGRADE;
    }

    @Override
    public Class target() {
        return JsonObject.class;
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiArmadaNewProfile.class;
    }

    private static char[] encodeToChars(String value) {
        char[] chars = value.toCharArray();
        // Only a one-character string is changed here, with its character XORed with 49.
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 49);
        }

        return chars;
    }

    /**
     * Rewrites the array in place. Each character is XORed with a key chosen by its index modulo
     * 5, from 54, 34, 65, 78 and 49; for example, index 8 gives 8 % 5 = 3 and uses 78. The result
     * is interned.
     */
    private static String decodeToString(char[] chars) {
        char[] buffer = chars;
        int length = chars.length;

        for(int index = 0; length > index; ++index) {
            char[] target = buffer;
            int position = index;
            char current = buffer[index];
            byte key;
            switch(index % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 78;
                    break;
                case 4:
                default:
                    key = 49;
            }

            target[position] = (char)(current ^ key);
        }

        return (new String(buffer)).intern();
    }
}
