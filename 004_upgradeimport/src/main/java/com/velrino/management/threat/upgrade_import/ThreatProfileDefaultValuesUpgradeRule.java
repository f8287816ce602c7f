/*
 * Upgrades the JSON form of a profile by switching off two boolean settings, but only when a
 * marker key is absent from one of its nested settings objects. apply checks the input, asks
 * isUpgradeRuleNeeded whether the marker is missing, and only then calls
 * ChangingDefaultValueInBladeSettings to write the two values; either way it returns UPGRADE.
 * Every key, log text and error text comes from stringTable, which the static initializer builds
 * once through stringToChars and decodeChars.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.anno.RelevantVersions;
import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.CpUpgradeVersion;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.anti_malware.dummy.CpmiArmadaNewProfile;

@RuleId(id = "bcea9789-ef75-46af-a8b0-6cf2b90e9e60", version = 1)
@RelevantVersions(fromVersion = CpUpgradeVersion.V_R80_20, toVersion = CpUpgradeVersion.V_R80_30)
public class ThreatProfileDefaultValuesUpgradeRule implements UpgradeRule{
    private static CPLogger logger = new CPLogger(ThreatProfileDefaultValuesUpgradeRule.class);
    public static final String constantText;
    private static final String[] stringTable;

    static {
        String[] strAry = new String[21];
       constantText = ( decodeChars(stringToChars("")));
        strAry[0] = (decodeChars(stringToChars("")));
        strAry[1] = (decodeChars(stringToChars("")));
        strAry[2] = (decodeChars(stringToChars("")));
        strAry[3] = (decodeChars(stringToChars("")));
        strAry[4] = (decodeChars(stringToChars("")));
        strAry[5] = (decodeChars(stringToChars("")));
        strAry[6] = (decodeChars(stringToChars("")));
        strAry[7] = (decodeChars(stringToChars("")));
        strAry[8] = (decodeChars(stringToChars("")));
        strAry[9] = (decodeChars(stringToChars("")));
        strAry[10] = (decodeChars(stringToChars("")));
        strAry[11] = (decodeChars(stringToChars("")));
        strAry[12] = (decodeChars(stringToChars("")));
        strAry[13] = (decodeChars(stringToChars("")));
        strAry[14] = (decodeChars(stringToChars("")));
        strAry[15] = (decodeChars(stringToChars("")));
        strAry[16] = (decodeChars(stringToChars("")));
        strAry[17] = (decodeChars(stringToChars("")));
        strAry[18] = (decodeChars(stringToChars("")));
        strAry[19] = (decodeChars(stringToChars("")));
        strAry[20] = (decodeChars(stringToChars("")));
        stringTable = strAry;
    }

    @Override
    public UpgradeRuleAction apply(Object object, UpgradeEnvironment environment) {
        // The type check mirrors target(), which declares JsonObject; any other input stops the
        // upgrade with a RuntimeException instead of being skipped.
        if (!(object instanceof JsonObject)) {
            throw new RuntimeException(stringTable[14]);
        }

        JsonObject armadaProfile = (JsonObject)object;
        if (armadaProfile.isNull()) {
           throw new RuntimeException(stringTable[11]);
        }

        TdLog.info(logger, stringTable[16],  armadaProfile.get(stringTable[15]));

        // Both outcomes return UPGRADE, so a profile that already carries the marker passes
        // through unchanged rather than being rejected.
        if (!isUpgradeRuleNeeded(armadaProfile)) {
            TdLog.info(logger, stringTable[19], armadaProfile.get(stringTable[13]));
            return UpgradeRuleAction.UPGRADE;
        }

        // The object is logged at debug level before and after the change so the two dumps can be
        // compared.
        TdLog.debug(logger, stringTable[18], armadaProfile);
        ChangingDefaultValueInBladeSettings(armadaProfile);

        TdLog.debug(logger, stringTable[17], armadaProfile);
        TdLog.info(logger, stringTable[20], armadaProfile.get(stringTable[12]));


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

    private boolean isUpgradeRuleNeeded(JsonObject armadaProfile){
        // A missing settings object is treated as malformed input and throws, instead of counting
        // as needing the upgrade.
        JsonObject bladeSettingsToCheck = armadaProfile.get(stringTable[3]);
        if (bladeSettingsToCheck == null) {
            throw new RuntimeException(stringTable[0]);
        }
        //a profile that already has the setting needs no upgrade
        if (bladeSettingsToCheck.has(stringTable[2])){
            TdLog.info(logger, stringTable[1]);
            return false;
        }
        return true;
    }
    /**
     * Turns off two default values in the profile's settings.
     */
    private void ChangingDefaultValueInBladeSettings(JsonObject armadaProfile) {

        JsonObject ipsSettings = armadaProfile.get(stringTable[5]);
        if (ipsSettings == null){
            throw new RuntimeException(stringTable[7]);
        }

        // The second object is read from the profile itself, not from ipsSettings, and both
        // lookups are checked before either write, so a missing object throws while the profile is
        // still untouched.
        JsonObject detectActions = armadaProfile.get(stringTable[9]);
        if (detectActions == null) {
            throw new RuntimeException(stringTable[6]);
        }
        detectActions.putBoolean(stringTable[8], false);
        ipsSettings.putBoolean(stringTable[4], false);

        TdLog.info(logger, stringTable[10]);
    }
      /**
       * Returns the characters unchanged except when the string has exactly one character, which
       * is XORed with 'y'; decodeChars then XORs index 0 again with 28, so a one-character input
       * passes through both keys.
       */
      private static char[] stringToChars(String str) {

        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char)(charArray[0] ^ 'y');
        }
        return charArray;
}
     /**
      * XORs each character in place with a key picked by its position modulo 5, cycling 28, 112,
      * 39, 23, 121; for example index 7 gives 7 % 5 = 2 and key 39. The array it changes is the
      * new one that toCharArray returned in stringToChars, and the result is interned.
      */
     private static String decodeChars(char[] charArray) {

        int len = charArray.length;
        for (int i = 0; i < len; i++) {
            charArray[i] = (char)(charArray[i] ^ (i % 5 == 0 ? 28 : (i % 5 == 1 ? 112 : (i % 5 == 2 ? 39 : (i % 5 == 3 ? 23 : 121)))));
        }

        return new String(charArray).intern();
    }
}
