/*
 * Upgrade rule for permission roles. For three role UIDs from ObjectsConstants, it adds the value
 * strings[2] to the array field named by strings[6], unless an entry of that array already equals
 * the id in strings[5]. apply reads the name, registry name and uid, makes no change on a log
 * server or when the uid is missing, and otherwise passes the object to
 * addWorkflowSelfPublishPermission. Every path returns UPGRADE. The server configuration must be
 * injected through its setter before apply runs, and all field names and messages come from the
 * string table built in the static block.
 */
package com.velrino.management.upgradeRules.upgrade_import.fromR81_10_ToR81_20;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.PermissionRole;

@RuleId(id = "5e2c8998-6186-11ec-90d6-0242ac120003", version = 1)
public class PermissionRoleDefaultPermissionsUpgradeRule implements UpgradeRule {

    private static final String[] strings;

    private static final CPLogger logger;

    public static final String ruleLabel;

    /**
     * Copied from the static table as each instance is built; the static block has already run by
     * that point.
     */
    private final String firstValue = strings[0];

    /**
     * Set through setServerConfiguration; apply dereferences it without a null check, so it must
     * be set first.
     */
    private ServerConfiguration serverConfiguration;

    static {
        // Fifteen slots: entries 10 to 12 name the fields apply reads, 6 names the array field, 5
        // and 2 hold the compared id and the inserted value, 0 feeds firstValue, and the rest are
        // log messages.
        String[] values = new String[15];
        ruleLabel = decode(toChars(""));
        values[0] = decode(toChars(""));
        values[1] = decode(toChars(""));
        values[2] = decode(toChars(""));
        values[3] = decode(toChars(""));
        values[4] = decode(toChars(""));
        values[5] = decode(toChars(""));
        values[6] = decode(toChars(""));
        values[7] = decode(toChars(""));
        values[8] = decode(toChars(""));
        values[9] = decode(toChars(""));
        values[10] = decode(toChars(""));
        values[11] = decode(toChars(""));
        values[12] = decode(toChars(""));
        values[13] = decode(toChars(""));
        values[14] = decode(toChars(""));
        strings = values;
        logger = new CPLogger(PermissionRoleDefaultPermissionsUpgradeRule.class);
    }

    @Override
    public UpgradeRuleAction apply(Object objectStructure, UpgradeEnvironment upgradeEnvironment) {

        JsonObject jsonObject = (JsonObject) objectStructure;

        String cpRegistryName = jsonObject.getString(strings[10]);

        String name = jsonObject.getString(strings[11]);

        CPUUID objectUid = jsonObject.getUuid(strings[12]);
        // On a log server the object passes through unchanged; the name and registry name are read
        // only for these log lines.
        if (this.serverConfiguration.isLogServer()) {
            TdLog.info(strings[14], getClass().getCanonicalName(), name, cpRegistryName);
            return UpgradeRuleAction.UPGRADE;
        }

        // Without a uid the role cannot be matched against the three known roles, so it is
        // upgraded as it is.
        if (objectUid == null) {
            TdLog.info(strings[13], cpRegistryName);
            return UpgradeRuleAction.UPGRADE;
        }

        addWorkflowSelfPublishPermission(jsonObject, objectUid);

        return UpgradeRuleAction.UPGRADE;
    }

    @SuppressWarnings("Duplicates")
    private void addWorkflowSelfPublishPermission(JsonObject jsonObject, CPUUID permissionRoleUid) {
        // Any role other than these three is left untouched.
        if (!(permissionRoleUid.equals(ObjectsConstants.PermissionRoles.READ_WRITE_PROFILE)
                || permissionRoleUid.equals(ObjectsConstants.PermissionRoles.superUser)
                || permissionRoleUid.equals(ObjectsConstants.PermissionRoles.CUSTOMIZE_DEFAULT_PROFILE))) {
            return;
        }

        JsonObject supportedPermissionsJsonArray = jsonObject.getArray(strings[6]);

        // A missing array is logged together with the whole object, and nothing is added.
        if (supportedPermissionsJsonArray == null) {
            String tdLog7 = String.format(strings[7], jsonObject.toString());
            TdLog.error(logger, tdLog7);
            return;
        }

        for (int i = 0; i < supportedPermissionsJsonArray.size(); i++) {
            JsonObject currentJsonPermission = supportedPermissionsJsonArray.getFromArray(i);
            TdLog.debug(logger, strings[9], currentJsonPermission.toString());

            // The permission id is stored as a string and is converted to a UUID before comparing
            String stringPermissionId = (String) currentJsonPermission.deserialize();
            // A null entry ends the whole method, so nothing is added even when no later entry
            // would match.
            if (stringPermissionId == null) {
                String tdLog1 = String.format(strings[1], currentJsonPermission.toString());
                TdLog.error(logger, tdLog1);
                return;
            }
            TdLog.debug(logger, strings[3], stringPermissionId);
            CPUUID permissionIdUuid = CPUUID.fromString(stringPermissionId);
            // A match means the value is already present; returning early keeps repeated runs from
            // adding a duplicate.
            if (permissionIdUuid.equals(CPUUID.fromString(strings[5]))) {
                TdLog.info(strings[4]);
                return;
            }
        }

        // Reached only when no entry matched. For example, for the superUser role with entries
        // [id1, id2], neither equal to strings[5], strings[2] is turned into a JSON value and
        // inserted.
        TdLog.info(logger, strings[8]);
        supportedPermissionsJsonArray
                .insertToArray(new JsonObject(JacksonContext.getObjectMapper().valueToTree(strings[2])));

    }

    /**
     * apply casts its argument to JsonObject, which matches this target.
     */
    @Override
    public Class target() {
        return JsonObject.class;
    }

    @Override
    public Class<?> appliesTo() {
        return PermissionRole.class;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    /**
     * Only a single-character input is XORed with a fixed value; longer input is returned as it
     * is.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x30;
        }
        return chars;
    }

    // Decodes an obfuscated string literal
    private static String decode(char[] chars) {
        // XORs each char in place with a value picked by position mod 5, then interns the result
        // so equal strings share one instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
