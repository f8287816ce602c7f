/*
 * Upgrade rule that adds one fixed feature UUID to the feature array of selected permission roles,
 * judged on their raw JSON during upgrade. The roles considered are the read-write profile, plus
 * the multi-domain super-user when the server is multi-domain. Every normal path returns UPGRADE,
 * and problems with the JSON are only logged. Any exception in the checks is wrapped in a
 * CpmGeneralException. setServerConfiguration must be called before apply, because apply reads the
 * configuration before its try block.
 */
package com.velrino.management.vpn.upgrade_import.fromR80_20M2_ToR80_30;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.PermissionRole;

import java.util.ArrayList;
import java.util.List;

@RuleId(id = "1b5ca6c4-469c-4d56-9696-0235daed7b20", version = 1)
public class GlobalVpnMgmtPermissionRoleUpgradeRule implements UpgradeRule {

    /**
     * Null until setServerConfiguration runs; apply dereferences it outside the try, so an unset
     * value is not wrapped into CpmGeneralException.
     */
    private ServerConfiguration serverConfiguration;

    /**
     * Safe to index the static table here, because static initializers finish before any instance
     * field is set.
     */
    private final CPUUID globalRoleUuid = CPUUID.fromString(encodedStrings[17]);
    private final static CPLogger logger = new CPLogger(GlobalVpnMgmtPermissionRoleUpgradeRule.class);
    /**
     * Built once when the class loads; every message, key and UUID text in this class is taken
     * from this table.
     */
    private final static String[] encodedStrings = { decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")) };

    /**
     * Mutates the passed JSON in place when the role qualifies and the UUID is absent; otherwise
     * it leaves the object unchanged.
     */
    public UpgradeRuleAction apply(Object object, UpgradeEnvironment env) {

        TdLog.info(logger, encodedStrings[4]);

        // Capacity 2 matches the at most two roles added below.
        List<CPUUID> relevantPermissionRoles = new ArrayList<>(2);
        // if Multi-Domain, add multi-domain super-user.
        if (serverConfiguration.isMultiDomain())
            relevantPermissionRoles.add(ObjectsConstants.PermissionRoles.MULTI_DOMAIN_SUPER_USER);

        relevantPermissionRoles.add(ObjectsConstants.PermissionRoles.READ_WRITE_PROFILE);

        // Also catches the ClassCastException from the cast below when the object is not a
        // JsonObject.
        try {
            if (object == null) {
                throw new Exception(encodedStrings[10]);
            }
            JsonObject asJson = (JsonObject) object;

            TdLog.info(logger, encodedStrings[13], new Object[] { asJson.toString() });

            CPUUID roleUuid = asJson.getUuid(encodedStrings[8]);
            if (roleUuid == null) {
                String err = String.format(encodedStrings[3], asJson.toString());
                TdLog.error(logger, err);
                // A role without a UUID cannot be matched, so it is let through untouched.
                return UpgradeRuleAction.UPGRADE;
            }

            TdLog.info(logger, encodedStrings[9], new Object[] { roleUuid });

            // Membership relies on CPUUID equality, not identity.
            if (!relevantPermissionRoles.contains(roleUuid)) {
                TdLog.info(logger, encodedStrings[14]);
                return UpgradeRuleAction.UPGRADE;
            }

            JsonObject featureArray = asJson.getArray(encodedStrings[6]);
            if (featureArray == null) {
                String err = String.format(encodedStrings[7], asJson.toString());
                TdLog.error(logger, err);
                return UpgradeRuleAction.UPGRADE;
            }

            // The loop stops at the first entry equal to globalRoleUuid, so an existing entry is
            // never duplicated.
            for (int i = 0; i < featureArray.size(); i++) {
                JsonObject featureObj = featureArray.getFromArray(i);
                TdLog.info(logger, encodedStrings[15], new Object[] { featureObj.toString() });

                // Each array element must deserialize to a String; any other type throws and is
                // wrapped below.
                String featureUuidStr = (String) featureObj.deserialize();
                if (featureUuidStr == null) {
                    String err = String.format(encodedStrings[11], featureObj.toString());
                    TdLog.error(logger, err);
                    return UpgradeRuleAction.UPGRADE;
                }
                TdLog.info(logger, encodedStrings[16], new Object[] { featureUuidStr });

                CPUUID featureUuid = CPUUID.fromString(featureUuidStr);
                if (featureUuid.equals(globalRoleUuid)) {
                    TdLog.info(encodedStrings[0]);
                    return UpgradeRuleAction.UPGRADE;
                }
            }

            TdLog.info(logger, encodedStrings[1]);
            // Jackson's valueToTree turns the UUID into a JSON node, so the new element is shaped
            // like the existing ones.
            JsonObject globalRoleUuidEntry = new JsonObject(
                    JacksonContext.getObjectMapper().valueToTree(globalRoleUuid));
            featureArray.insertToArray(globalRoleUuidEntry);
            return UpgradeRuleAction.UPGRADE;

        } catch (Exception e) {
            TdLog.error(encodedStrings[2], new Object[] { e.getMessage() });
            throw new CpmGeneralException(encodedStrings[12], null, encodedStrings[5], e);
        }
    }

    @Override
    public Class target() {
        // The rule receives the raw JSON form rather than a typed object.
        return JsonObject.class;
    }

    @Override
    public Class<?> appliesTo() {
        // Restricts the rule to objects stored as PermissionRole.
        return PermissionRole.class;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    /**
     * A one-character input is XORed with 99 here and again by position 0 in decodeString; longer
     * inputs pass through unchanged.
     */
    private static char[] prepareChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1)
            chars[0] = (char) (chars[0] ^ 99);
        return chars;
    }

    // XORs each character with a repeating five-value key
    private static String decodeString(char[] c) {
        // The key used depends on i % 5; for example, index 7 gives remainder 2 and uses 89.
        for (int i = 0, len = c.length; i < len; i++) {
            switch (i % 5) {
            case 0:
                c[i] = (char) (c[i] ^ 12);
                break;
            case 1:
                c[i] = (char) (c[i] ^ 16);
                break;
            case 2:
                c[i] = (char) (c[i] ^ 89);
                break;
            case 3:
                c[i] = (char) (c[i] ^ 106);
                break;
            default:
                c[i] = (char) (c[i] ^ 99);
            }
        }
        // Interning makes equal results share one String instance.
        return new String(c).intern();
    }
}
