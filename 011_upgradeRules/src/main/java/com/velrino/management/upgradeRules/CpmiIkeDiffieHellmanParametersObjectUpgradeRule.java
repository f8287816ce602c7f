/*
 * Decides, for each IKE Diffie-Hellman parameters object handed over as a JsonObject, whether the
 * upgrade keeps it or drops it. apply lets every object through when the current domain equals the
 * data domain constant. Otherwise it reads a name and a uid from the JSON and checks the name
 * against a static set built once in the static initializer. A name found in the set is logged and
 * stored as uid to name in a per-thread map that other code can read through the public
 * uuidNameMap field, and the object gets SKIP. apply reads lookupKeys, ignoredNames and logger,
 * all assigned in the static block, which runs before any instance method.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.RelevantVersions;
import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.CpUpgradeVersion;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.dummy.CpmiIkeDiffieHellmanParametersObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Skips objects whose name is in the ignored set and records their uid and name
 * in a per-thread map; all other objects are upgraded.
 */
@RelevantVersions(fromVersion = CpUpgradeVersion.V_R81_10, toVersion = CpUpgradeVersion.V_R81_20)
@RuleId(id = "7ccd6dd1-3285-4f00-ac52-3e4a5a4178fb", version = 1)
public class CpmiIkeDiffieHellmanParametersObjectUpgradeRule implements UpgradeRule {
    /**
     * Filled once in the static block and only read afterwards with contains, so duplicate entries
     * in the source list collapse into one.
     */
    private static HashSet<String> ignoredNames;
    private static final CPLogger logger;
    /**
     * Public and reassignable; each thread sees its own HashMap keyed by uid string with the
     * object name as value, and a thread that has never set one gets null from get.
     */
    public static ThreadLocal<HashMap<String, String>> uuidNameMap;
    public static final String marker;
    /**
     * apply indexes this array by position: entries 7, 1 and 4 are read as JSON keys and the
     * others are passed as log messages, so reordering the array in the static block changes which
     * key each call uses.
     */
    private static final String[] lookupKeys;

    public CpmiIkeDiffieHellmanParametersObjectUpgradeRule() {
    }

    public UpgradeRuleAction apply(Object v, UpgradeEnvironment upgradeEnvironment) {
        // Objects in this domain are always upgraded, with no logging and no map bookkeeping.
        if (ObjectsConstants.Domains.CHECK_POINT_DATA_DOMAIN.equals(upgradeEnvironment.getCurrDomain())) {
            return UpgradeRuleAction.UPGRADE;
        } else {
            JsonObject jsonObject = (JsonObject)v;
            TdLog.info(logger, CpmiIkeDiffieHellmanParametersObjectUpgradeRule.lookupKeys[6], new Object[]{jsonObject});
            // Reached only if the field was set to null after class loading, because the static
            // block already assigns a ThreadLocal; the replacement gets a map for the current
            // thread only.
            if (uuidNameMap == null) {
                uuidNameMap = new ThreadLocal();
                uuidNameMap.set(new HashMap());
            }

            try {
                // All three reads sit inside the try, so a missing or malformed field ends in the
                // catch and the object is skipped instead of the upgrade failing; the blade uid is
                // only logged.
                String objName = jsonObject.getString(CpmiIkeDiffieHellmanParametersObjectUpgradeRule.lookupKeys[7]);
                CPUUID uid = jsonObject.getUuid(CpmiIkeDiffieHellmanParametersObjectUpgradeRule.lookupKeys[1]);
                CPUUID blade = jsonObject.getUuid(CpmiIkeDiffieHellmanParametersObjectUpgradeRule.lookupKeys[4]);
                // Names outside the set leave here with UPGRADE and never touch the map.
                if (!ignoredNames.contains(objName)) {
                    return UpgradeRuleAction.UPGRADE;
                }
                TdLog.info(logger, CpmiIkeDiffieHellmanParametersObjectUpgradeRule.lookupKeys[0], new Object[]{uid, objName, blade});
                // A thread that has not stored a map yet gets null here, so one is created and set
                // before use.
                HashMap<String, String> map = uuidNameMap.get();
                if (map == null) {
                    map = new HashMap<>();
                    uuidNameMap.set(map);
                }

                // A repeated uid overwrites the earlier name: uids U1 then U1 with names A then B
                // leave {U1=B}.
                map.put(uid.toString(), objName);
                TdLog.info(logger, CpmiIkeDiffieHellmanParametersObjectUpgradeRule.lookupKeys[5], new Object[]{uid});
                TdLog.info(logger, CpmiIkeDiffieHellmanParametersObjectUpgradeRule.lookupKeys[2], new Object[]{uuidNameMap});
            } catch (Exception ex) {
                // Any exception, including a null uid reaching toString above, is logged with the
                // raw object and falls through to SKIP.
                TdLog.error(logger, CpmiIkeDiffieHellmanParametersObjectUpgradeRule.lookupKeys[3], new Object[]{v});
            }

            // Reached both after recording an ignored name and after an exception, so the return
            // value does not tell the two apart.
            return UpgradeRuleAction.SKIP;
        }
    }

    /**
     * Reports the JSON form that apply casts its argument to, while appliesTo names the object
     * class the rule is registered for.
     */
    public Class target() {
        return JsonObject.class;
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiIkeDiffieHellmanParametersObject.class;
    }

    static {
        // Each constant passes a literal through stringToChars and then decodeString; both work on
        // the same char array and the result is an interned String.
        marker = decodeString(stringToChars(""));
        lookupKeys = new String[]{decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars(""))};
        ignoredNames = new HashSet(Arrays.asList(decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars(""))));
        logger = new CPLogger(CpmiIkeDiffieHellmanParametersObjectUpgradeRule.class);
        uuidNameMap = new ThreadLocal();
    }

    private static char[] stringToChars(String str) {
        char[] chars = str.toCharArray();
        char c;
        char result;
        // Only a one-character input is pre-XORed with 37; combined with decodeString's index-0
        // key of 69, such a character ends up XORed with 37 ^ 69 = 96 in total, while longer and
        // empty inputs pass through unchanged.
        if (chars.length == 1) {
            c = chars[0];
            result = 37;
            chars[0] = ((char) (c ^ result));
        }

        return chars;
    }

    // XOR-decodes the obfuscated string constants with a repeating five-value key
    private static String decodeString(char[] chars) {
        char c2;
        for (int i = 0; i < chars.length; i++) {
            // Position modulo 5 picks the key, so index 7 uses the same key as index 2, which is
            // 124.
            switch (i % 5) {
                case 0:
                    c2 = 69;
                    break;
                case 1:
                    c2 = 7;
                    break;
                case 2:
                    c2 = 124;
                    break;
                case 3:
                    c2 = 6;
                    break;
                default:
                    c2 = 37;
            }

            // XOR with the same key at the same position is its own inverse, so running the loop
            // twice restores the input.
            chars[i] = (char) (chars[i] ^ c2);
        }

        return (new String(chars)).intern();
    }
}
