/*
 * Upgrades basic community objects, handed over as JsonObject, for the version range declared on
 * the class by replacing certificate UUID references with UUIDs chosen through a type name. init
 * fills uuidByTypeName with ten name-to-UUID pairs, and apply then reads a UUID-to-name map from
 * CpmiIkeDiffieHellmanParametersObjectUpgradeRule. apply checks two entries in the granular
 * encryption list and two top-level nodes with the same test: a UUID found among uuidByTypeName's
 * values is kept, and otherwise its name is looked up and the referenced field is overwritten with
 * that name's UUID. init must run before apply, or there are no target UUIDs to write.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.anno.RelevantVersions;
import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.CpUpgradeVersion;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.CpmiBasicCommunityInt;

import java.util.HashMap;
import java.util.Map;

@RelevantVersions(fromVersion = CpUpgradeVersion.V_R81_10, toVersion = CpUpgradeVersion.V_R81_20)
@RuleId( id ="7d61d699-8b21-4501-8f67-1fd34c711138", version = 1)
public class UpgradeRuleBasicCommunity implements UpgradeRule {
    /**
     * Assigned as the last step of the static block, after all strings are built.
     */
    private static final CPLogger logger;

    private ObjectCrudSvc objectCrudSvc;

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) { this.objectCrudSvc = objectCrudSvc; }

    /**
     * Maps a type name to the UUID that references of that type should hold. Only init fills it,
     * and apply's containsValue checks scan its values.
     */
    private Map<String, CPUUID> uuidByTypeName = new HashMap<>();


    /**
     * Each put replaces any earlier entry with the same key, so the map holds at most ten entries.
     * Calling init again rewrites the same pairs.
     */
    public void init() {

        uuidByTypeName.put(
                encodedStrings[33],
                CPUUID.fromString(
                        encodedStrings[35]));
        uuidByTypeName.put(encodedStrings[30], CPUUID
                .fromString(encodedStrings[34]));
        uuidByTypeName.put(encodedStrings[36], CPUUID
                .fromString(encodedStrings[47]));
        uuidByTypeName.put(encodedStrings[31], CPUUID
                .fromString(encodedStrings[32]));
        uuidByTypeName.put(encodedStrings[40], CPUUID
                .fromString(encodedStrings[43]));
        uuidByTypeName.put(encodedStrings[49], CPUUID
                .fromString(encodedStrings[41]));
        uuidByTypeName.put(encodedStrings[48], CPUUID
                .fromString(encodedStrings[42]));
        uuidByTypeName.put(encodedStrings[44], CPUUID
                .fromString(encodedStrings[45]));
        uuidByTypeName.put(encodedStrings[38], CPUUID
                .fromString(encodedStrings[37]));
        uuidByTypeName.put(encodedStrings[39], CPUUID
                .fromString(encodedStrings[46]));
    }

    public static final String decodedConstant;
    private static final String[] encodedStrings;

    // All string constants are stored XOR-obfuscated and decoded once at class load.
    static {
        // Fifty slots are needed because the rule reads indices 0 to 49.
        String[] decoded = new String[50];
        decodedConstant = decodeXorChars(prepareXorChars(""));
        decoded[0] = decodeXorChars(prepareXorChars(""));
        decoded[1] = decodeXorChars(prepareXorChars(""));
        decoded[2] = decodeXorChars(prepareXorChars(""));
        decoded[3] = decodeXorChars(prepareXorChars(""));
        decoded[4] = decodeXorChars(prepareXorChars(""));
        decoded[5] = decodeXorChars(prepareXorChars(""));
        decoded[6] = decodeXorChars(prepareXorChars(""));
        decoded[7] = decodeXorChars(prepareXorChars(""));
        decoded[8] = decodeXorChars(prepareXorChars(""));
        decoded[9] = decodeXorChars(prepareXorChars(""));
        decoded[10] = decodeXorChars(prepareXorChars(""));
        decoded[11] = decodeXorChars(prepareXorChars(""));
        decoded[12] = decodeXorChars(prepareXorChars(""));
        decoded[13] = decodeXorChars(prepareXorChars(""));
        decoded[14] = decodeXorChars(prepareXorChars(""));
        decoded[15] = decodeXorChars(prepareXorChars(""));
        decoded[16] = decodeXorChars(prepareXorChars(""));
        decoded[17] = decodeXorChars(prepareXorChars(""));
        decoded[18] = decodeXorChars(prepareXorChars(""));
        decoded[19] = decodeXorChars(prepareXorChars(""));
        decoded[20] = decodeXorChars(prepareXorChars(""));
        decoded[21] = decodeXorChars(prepareXorChars(""));
        decoded[22] = decodeXorChars(prepareXorChars(""));
        decoded[23] = decodeXorChars(prepareXorChars(""));
        decoded[24] = decodeXorChars(prepareXorChars(""));
        decoded[25] = decodeXorChars(prepareXorChars(""));
        decoded[26] = decodeXorChars(prepareXorChars(""));
        decoded[27] = decodeXorChars(prepareXorChars(""));
        decoded[28] = decodeXorChars(prepareXorChars(""));
        decoded[29] = decodeXorChars(prepareXorChars(""));
        decoded[30] = decodeXorChars(prepareXorChars(""));
        decoded[31] = decodeXorChars(prepareXorChars(""));
        decoded[32] = decodeXorChars(prepareXorChars(""));
        decoded[33] = decodeXorChars(prepareXorChars(""));
        decoded[34] = decodeXorChars(prepareXorChars(""));
        decoded[35] = decodeXorChars(prepareXorChars(""));
        decoded[36] = decodeXorChars(prepareXorChars(""));
        decoded[37] = decodeXorChars(prepareXorChars(""));
        decoded[38] = decodeXorChars(prepareXorChars(""));
        decoded[39] = decodeXorChars(prepareXorChars(""));
        decoded[40] = decodeXorChars(prepareXorChars(""));
        decoded[41] = decodeXorChars(prepareXorChars(""));
        decoded[42] = decodeXorChars(prepareXorChars(""));
        decoded[43] = decodeXorChars(prepareXorChars(""));
        decoded[44] = decodeXorChars(prepareXorChars(""));
        decoded[45] = decodeXorChars(prepareXorChars(""));
        decoded[46] = decodeXorChars(prepareXorChars(""));
        decoded[47] = decodeXorChars(prepareXorChars(""));
        decoded[48] = decodeXorChars(prepareXorChars(""));
        decoded[49] = decodeXorChars(prepareXorChars(""));
        encodedStrings = decoded;
        logger = new CPLogger(UpgradeRuleBasicCommunity.class);
    }

    /**
     * XORs each character in place with a key that cycles every five positions by index: position
     * 0 uses 76, 1 uses 5, 2 uses 103, 3 uses 111 and 4 uses 59. Position 6 is 6 % 5 = 1, so it
     * uses 5. The result is interned, so equal results share one pooled String instance.
     */
    private static String decodeXorChars(final char[] chars) {
        final int len = chars.length;
        for (int i = 0; i < len; i++) {
            chars[i] ^= i % 5 == 0 ? 76 : i % 5 == 1 ? 5 : i % 5 == 2 ? 103 : i % 5 == 3 ? 111 : 59;
        }
        return new String(chars).intern();
    }
    /**
     * A one-character input is XORed with 59 here and then with 76 in decodeXorChars, so its
     * single char goes through both keys. Longer inputs pass through unchanged.
     */
    private static char[] prepareXorChars(final String val) {
        final char[] arr = val.toCharArray();
        if (arr.length == 1) arr[0] ^= 59;
        return arr;
    }

    /**
     * Replaced at the start of every apply call, so it holds the map for the current object only.
     */
    private HashMap<String, String> nameByUuid = new HashMap<>();

    /**
     * "Casts" the object to modify to a JSON object and handles it.
     * @param objectToUpgrade - The object to upgrade. Will be of type JsonObject.
     * @param env - UpgradeEnv instance.
     * @return An UpgradeRuleAction. This time {@link UpgradeRuleAction}.UPGRADE.
     */
    public UpgradeRuleAction apply(Object objectToUpgrade, UpgradeEnvironment env) {
        // A null result becomes an empty map. Every name lookup then returns null, and apply
        // changes nothing.
        nameByUuid = CpmiIkeDiffieHellmanParametersObjectUpgradeRule.uuidNameMap.get();
        if (nameByUuid == null) {
            nameByUuid = new HashMap<>();
        }

        TdLog.info(logger, encodedStrings[3]);
        TdLog.info(logger, encodedStrings[16], objectToUpgrade);

        // Throws ClassCastException when the object is not a JsonObject, which target declares as
        // the expected form.
        JsonObject jsonObject = (JsonObject) objectToUpgrade;

        // Both calls walk the same granular encryption list, each with its own node key and
        // reference key. Entries that lack the node are left alone.
        correctIkeInGranularEncryptionList(jsonObject,
                encodedStrings[12], encodedStrings[19]);
        correctIkeInGranularEncryptionList(jsonObject,
                encodedStrings[5], encodedStrings[13]);

        JsonObject certificateAuthority = jsonObject.get(encodedStrings[10]);
        TdLog.info(logger, encodedStrings[2], certificateAuthority);
        // Both certificateAuthority here and ckpSharedSecret below are dereferenced without a null
        // check, so both nodes must be present in the object.
        CPUUID uuid = certificateAuthority.getUuid(encodedStrings[14]);
        // Example: if the UUID U is not among uuidByTypeName's values and nameByUuid maps
        // U.toString() to name N, the field is set to the JSON tree of uuidByTypeName.get(N). If U
        // has no name, nothing changes.
        if (!uuidByTypeName.containsValue(uuid)) {
            try {
                String typeName = nameByUuid.get(uuid.toString());
                if (typeName != null) {
                    TdLog.info(logger, encodedStrings[15], typeName);
                    JsonObject repl = new JsonObject(JacksonContext.getObjectMapper().valueToTree(uuidByTypeName.get(typeName)));
                    certificateAuthority.put(encodedStrings[18], repl);
                }
            } catch (Exception e) {
                TdLog.error(logger, e, encodedStrings[17]);
                throw new CpmGeneralException(encodedStrings[8], null, e);
            }
        }
        JsonObject ckpSharedSecret = jsonObject.get(encodedStrings[4]);
        TdLog.info(logger, encodedStrings[0], ckpSharedSecret);
        CPUUID pinDmt = ckpSharedSecret.getUuid(encodedStrings[6]);

        // Follows the same keep-or-replace test as the certificate authority block, applied to the
        // second top-level node.
        if (!uuidByTypeName.containsValue(pinDmt)) {
            try {
                String typeName = nameByUuid.get(pinDmt.toString());
                if (typeName != null) {
                    TdLog.info(logger, encodedStrings[11], typeName);
                    JsonObject repl = new JsonObject(JacksonContext.getObjectMapper().valueToTree(uuidByTypeName.get(typeName)));
                    ckpSharedSecret.put(encodedStrings[9], repl);
                }
            } catch (Exception e) {
                TdLog.error(logger, e, encodedStrings[1]);
                throw new CpmGeneralException(encodedStrings[7], null, e);
            }
        }

        // UPGRADE is returned whenever no exception was thrown, whether or not any field was
        // rewritten.
        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Gets its result by editing the records in place and returns nothing. Unlike apply, it writes
     * the new UUID back under the same key it read, ikeRef.
     */
    private void correctIkeInGranularEncryptionList(JsonObject jsonObject, String ikeNode, String ikeRef) {
        TdLog.info(logger, encodedStrings[23]);
        TdLog.info(logger, encodedStrings[22], jsonObject);
        JsonObject granularEncryptionList = jsonObject.getArray(encodedStrings[27]);
        // A missing list is only logged, so objects without granular encryption pass through
        // unchanged.
        if (granularEncryptionList == null) {
            TdLog.info(logger, encodedStrings[20]);
            return;
        }
        TdLog.info(logger, encodedStrings[21], granularEncryptionList);

        // The loop only replaces values inside records, so the list size stays fixed while it
        // runs.
        for (int i=0; i < granularEncryptionList.size(); i++) {
            JsonObject record = granularEncryptionList.getFromArray(i);
            TdLog.info(logger, encodedStrings[26], record);
            JsonObject ikeCertificate = record.get(ikeNode);
            if (ikeCertificate != null) {
                TdLog.info(logger, encodedStrings[29], ikeCertificate);
                CPUUID uuid = ikeCertificate.getUuid(ikeRef);
                // Uses the same containsValue test as apply, so a UUID that already points at a
                // known target is never rewritten twice.
                if (!uuidByTypeName.containsValue(uuid)) {
                    try {
                        String typeName = nameByUuid.get(uuid.toString());
                        if (typeName != null) {
                            TdLog.info(logger, encodedStrings[24], typeName);
                            JsonObject repl = new JsonObject(JacksonContext.getObjectMapper().valueToTree(uuidByTypeName.get(typeName)));
                            ikeCertificate.put(ikeRef, repl);
                        }
                    } catch (Exception e) {
                        TdLog.error(logger, e, encodedStrings[28]);
                        throw new CpmGeneralException(encodedStrings[25], null, e);
                    }
                }
            }
        }
    }

    /**
     * Tells the framework to hand apply a JsonObject instead of a typed object, which the cast in
     * apply relies on.
     */
    public Class target() {
        return JsonObject.class;
    }

    /**
     * @return Class that this rule is applicable to.
     */
    @Override
    public Class<?> appliesTo() {
        // Selects which stored objects this rule receives, while target sets the form they arrive
        // in.
        return CpmiBasicCommunityInt.class;
    }
}
