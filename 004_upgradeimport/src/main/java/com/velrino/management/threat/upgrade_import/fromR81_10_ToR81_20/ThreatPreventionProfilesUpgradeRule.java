/*
 * Builds a new zero phishing settings node for each new-profile object and stores it under a fixed
 * key. The node's enabled flag comes from an older setting on the profile when both lookups for it
 * succeed, by comparing that setting with a fixed string. Otherwise, isAllThreatBladesOn walks a
 * chain of nested nodes and returns true only if every checked value matches. The new node also
 * carries a second flag that is set to true, plus two child objects made by IpsServicesFactory,
 * each given one extra string field. Keys and values come from stringTable, and every path returns
 * UPGRADE.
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
import com.velrino.objects.anti_malware.dummy.CpmiZeroPhishingSettings;
import com.velrino.objects.classes.CpmiObjectCkpInt;
import com.velrino.objects.updates.IpsServicesFactory;
import com.velrino.objects.usercheck.dummy.CpmiUserCheckScheme;

/**
 * Adds zero phishing settings to threat prevention profiles.
 */

@RuleId(id = "25570bd4-5e4d-11ec-bf63-0242ac130002", version = 2)
@RunAfter(types = CpmiObjectCkpInt.class)
public class ThreatPreventionProfilesUpgradeRule implements UpgradeRule {


    private final static CPLogger logger = new CPLogger(ThreatPreventionProfilesUpgradeRule.class);

	/**
	 * Built once at class load through encodeToChars and decodeToString. apply and
	 * isAllThreatBladesOn read entries by index only, so the order of entries fixes which key,
	 * value or message each call uses.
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
            // A missing name field throws here, and the catch then skips the whole rule, so no
            // settings node is added.
            String protectionName = protectionObj.<JsonObject>get(stringTable[5]).toString();
            TdLog.info(logger, stringTable[16], protectionName);

            boolean isZpTurnedOn;
            // Both lookups must be non-null for the older value to be used; otherwise the fallback
            // check decides the flag.
            if ((protectionObj.get(stringTable[2]) != null && protectionObj.get(stringTable[19]).get(stringTable[1]) != null)) {

                // The flag is true only when the string form of the value equals stringTable[13]
                // exactly.
                boolean oldZpFormatZPValue = protectionObj.get(stringTable[9]).get(stringTable[0]).toString().equals(stringTable[13]);
                TdLog.info(logger, stringTable[17], oldZpFormatZPValue);
                isZpTurnedOn = oldZpFormatZPValue;
            }
            else {
                //If all threat blades are on, turn Zero Phishing on.
                boolean oldFormatZPValue = isAllThreatBladesOn(protectionObj);
                TdLog.info(logger, stringTable[12], oldFormatZPValue);
                isZpTurnedOn = oldFormatZPValue;
            }

            //Build the new zero phishing settings object.
            CpmiZeroPhishingSettings zpSettings = new CpmiZeroPhishingSettings();
            // The enabled state follows the decision made above, while the second flag is set to
            // true in both cases.
            zpSettings.setIsZpEnabled(isZpTurnedOn);
            zpSettings.setPiranhaEnabled(true);

            // The settings bean is turned into a JSON tree through the shared Jackson mapper so it
            // can be nested inside the profile's JsonObject.
            JsonObject jsonZpObject = new JsonObject(JacksonContext.getObjectMapper().valueToTree(zpSettings));
            // Each child comes from its own factory call and its own valueToTree call, so the
            // field added to one child does not appear in the other.
            JsonObject ipsServicesObject = new JsonObject(JacksonContext.getObjectMapper().valueToTree(IpsServicesFactory.instance.create(CpmiUserCheckScheme.class.getCanonicalName())));
            JsonObject userCheckInteractionObject = new JsonObject(JacksonContext.getObjectMapper().valueToTree(IpsServicesFactory.instance.create(CpmiUserCheckScheme.class.getCanonicalName())));
            TdLog.info(logger, stringTable[7]);

            // A fixed string becomes a JSON text node and is set on the first child before that
            // child is nested in the settings node.
            JsonObject uuidJson = new JsonObject(JacksonContext.getObjectMapper().valueToTree(stringTable[8]));
            ipsServicesObject.put(stringTable[15], uuidJson);
            jsonZpObject.put(stringTable[3], ipsServicesObject);

            // The second child gets its own fixed string field in the same way and is then nested
            // under a separate key.
            userCheckInteractionObject.put(stringTable[10], new JsonObject(JacksonContext.getObjectMapper().valueToTree(stringTable[18])));
            jsonZpObject.put(stringTable[14], userCheckInteractionObject);


            TdLog.info(logger, stringTable[4], ipsServicesObject);
            TdLog.info(logger, stringTable[11], userCheckInteractionObject);
            // The profile is changed only at this point, so a failure on any earlier line leaves
            // it without a partly built settings node.
            protectionObj.put(stringTable[6], jsonZpObject);

            return UpgradeRuleAction.UPGRADE;
        }
        catch (Exception ex) {
            // Any exception, including one thrown from isAllThreatBladesOn, is logged here, and
            // the object is passed on unchanged.
            TdLog.error(logger, ex, ex.getMessage());
        }
        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Makes five string comparisons in a fixed order: one on the profile itself, then one inside
     * each of four child nodes, each step gated on the step before. It returns false as soon as a
     * child node is missing or a value differs, and true only when all five comparisons match.
     */
    private boolean isAllThreatBladesOn(JsonObject protectionNode)
    {
        String value;

        String technologyValue;

        // A missing field here throws. The method has no catch of its own, so the exception
        // reaches apply's catch and stops the settings update.
        value = protectionNode.get(stringTable[29]).toString();
        if (value.equals(stringTable[38])) {
            TdLog.info(logger, stringTable[24]);

            technologyValue = stringTable[22];
            JsonObject teJsonObject = protectionNode.<JsonObject>get(technologyValue);
            // A missing child node ends the chain with false instead of throwing.
            if (teJsonObject == null) return false;

            // A missing field inside a child node that does exist throws, just as at the top
            // level.
            value= teJsonObject.get(stringTable[23]).toString();
            if (value.equals(stringTable[33])) {
                TdLog.info(logger, stringTable[37]);

                technologyValue = stringTable[27];
                JsonObject avJsonObject = protectionNode.<JsonObject>get(technologyValue);
                if (avJsonObject == null) return false;

                value= avJsonObject.get(stringTable[25]).toString();

                if (value.equals(stringTable[36])) {
                    TdLog.info(logger, stringTable[31]);

                    technologyValue = stringTable[28];
                    JsonObject ipsJsonObject = protectionNode.<JsonObject>get(technologyValue);
                    if (ipsJsonObject == null) return false;

                    value= ipsJsonObject.get(stringTable[32]).toString();

                    if (value.equals(stringTable[20])) {
                        TdLog.info(logger, stringTable[26]);

                        technologyValue = stringTable[34];
                        JsonObject amJsonObject = protectionNode.<JsonObject>get(technologyValue);
                        if (amJsonObject == null) return false;

                        value= amJsonObject.get(stringTable[21]).toString();

                        if (value.equals(stringTable[30])) {
                            TdLog.info(logger, stringTable[35] );
                            return true;
                        }
                    }
                }
            }
        }
        // Reached by any mismatch in the chain.
        return false;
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
        // Only a one-character string is changed here, with its character XORed with 9.
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 9);
        }

        return chars;
    }

    /**
     * Rewrites the array in place. Each character is XORed with a key chosen by its index modulo
     * 5, from 99, 90, 5, 51 and 9; for example, index 6 gives 6 % 5 = 1 and uses 90. The result is
     * interned.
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
                    key = 99;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 51;
                    break;
                case 4:
                default:
                    key = 9;
            }

            target[position] = (char)(current ^ key);
        }

        return (new String(buffer)).intern();
    }
}
