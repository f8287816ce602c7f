/*
 * Upgrade rule for the SSL inspection general settings. It works on their JSON form, with target
 * reporting JsonObject and appliesTo reporting CpmiSslInspectionGeneralConfs. apply sets one
 * boolean field, named by decodedStrings[3], to true in the passed JsonObject and returns UPGRADE.
 * The annotations give the rule a fixed id and revision and limit it to the version range named in
 * RelevantVersions. A null or wrongly typed object is logged with its cause and rethrown as
 * CpmGeneralException.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.anno.RelevantVersions;
import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.CpUpgradeVersion;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.ssl_inspection_rulebase.dummy.CpmiSslInspectionGeneralConfs;

@RuleId(id = "d370750f-dadd-4742-9d53-781632cf5708", version = 1)
@RelevantVersions(
        fromVersion = CpUpgradeVersion.V_R81_10,
        toVersion = CpUpgradeVersion.V_R81_20
)
public class SslConfsUpgradeRule implements UpgradeRule {

    /**
     * The public key is built at class load through the same decode path as the string table.
     */
    public static final String ruleKey = xorDecode(toXorChars(""));
    private static final CPLogger log = new CPLogger(SslConfsUpgradeRule.class);
    /**
     * Holds the texts for a null object, for the error log and for the exception, plus the JSON
     * field name used by apply.
     */
    private static final String[] decodedStrings = new String[5];

    static {
        decodedStrings[0] = xorDecode(toXorChars(""));
        decodedStrings[1] = xorDecode(toXorChars(""));
        decodedStrings[2] = xorDecode(toXorChars(""));
        decodedStrings[3] = xorDecode(toXorChars(""));
        decodedStrings[4] = xorDecode(toXorChars(""));
    }


    public UpgradeRuleAction apply(Object objectToBeModified, UpgradeEnvironment upgradeEnvironment) {
        try {
            if (objectToBeModified != null) {
                JsonObject requestParameter = (JsonObject) objectToBeModified;
                // The same field is written on every call, so running the rule again on the same
                // object has no further effect.
                requestParameter.putBoolean(decodedStrings[3], true);
            } else {
                // The exception is thrown inside the try, so a null object gets the same logging
                // and wrapping as a failed cast.
                throw new Exception(decodedStrings[0]);
            }
        } catch (Exception ex) {
            // The logger records the original cause before it is wrapped.
            TdLog.error(log, ex, decodedStrings[1]);
            throw new CpmGeneralException(decodedStrings[2], null, decodedStrings[4], ex);
        }
        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Unlike appliesTo, target names the JSON carrier type rather than the domain class.
     */
    public Class target() {
        return JsonObject.class;
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiSslInspectionGeneralConfs.class;
    }


    private static char[] toXorChars(String strToEncode) {
        char[] array = strToEncode.toCharArray();
        // A one-character input gets one extra XOR, so its single character ends up XORed twice.
        if (array.length == 1) array[0] = (char) (array[0] ^ 62);
        return array;
    }

    /**
     * Each character is XORed in place with the key for its index modulo 5, and the result is
     * interned. Empty input gives an empty string.
     */
    private static String xorDecode(char[] array) {
        int length = array.length;
        for (int i = 0; i < length; i++) {
            array[i] = (char) (array[i] ^ twoBitKey(i % 5));
        }
        return new String(array).intern();
    }

    private static int twoBitKey(int i) {
        // Indexes 0 to 3 have their own keys. Only 4 reaches the default, given the i % 5
        // argument.
        switch (i) {
            case 0:
                return 2;
            case 1:
                return 79;
            case 2:
                return 127;
            case 3:
                return 68;
            default:
                return 62;
        }
    }

}
