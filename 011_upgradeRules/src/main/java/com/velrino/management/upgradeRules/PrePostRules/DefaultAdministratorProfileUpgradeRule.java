/*
 * Before CpmiOpsecApplication and CpmiUser types are imported on a single-domain server, builds a
 * map that translates each default administrator profile's uid in the source version to its uid in
 * the current database, matching profiles by name. apply triggers the lazy build through
 * initMapping. initMapping pairs names from getLegacyProfileNameToUidMap, read from the current
 * CPMI table, with names from getSourceLegacyProfilesMap, read from the exported extra data. Other
 * code reads the result through getAdministratorProfilesUidsMap. The map and the upgradeEnabled
 * flag are instance state shared across calls, so the mapping is built at most once per rule
 * instance.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.data_structures.Fwset;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.FwmSvc;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.anno.RunPre;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;
import com.velrino.management.upgrade.common.MigrateExtraDataSvcImpl;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.ExtraDataObject;
import com.velrino.management.upgrade.objects.ExtraDataQueryObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.dummy.CpmiAdministratorProfile;
import com.velrino.objects.classes.dummy.CpmiOpsecApplication;
import com.velrino.objects.classes.dummy.CpmiUser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Rule that map fixed uids for CpmiAdministratorProfiles during the import */
@RunPre(types = { CpmiOpsecApplication.class, CpmiUser.class }, phase = RunPre.RunPrePhase.PRE_TYPE)
public class DefaultAdministratorProfileUpgradeRule implements UpgradeRulePrePost {
    private static final CPLogger logger = new CPLogger(MigrateExtraDataSvcImpl.class);
    private ServerConfiguration serverConfiguration;
    private FwmSvc fwmSvc;
    private MigrateExtraDataSvc migrateExtraDataSvc;
    // Maps source uid to current uid; null means not built yet, and it stays null when initMapping
    // returns early for a domain migration or a multi-domain server.
    private Map<CPUUID, CPUUID> profileUidMap = null;
    // Cleared only when initMapping catches an exception with the STRING_4_ID error code; after
    // that, apply returns UPGRADE at once.
    private boolean upgradeEnabled = true;

    private DomainMigrateSvcEx domainMigrateSvcEx;

    // Names of the default profiles to map; the constructor fills it, and the getter exposes this
    // same mutable set.
    private Set<String> defaultLegacyProfileName = new HashSet<>();

    private static final int STRING_0_ID = 0;
    private static final int STRING_1_ID = 1;
    private static final int STRING_2_ID = 2;
    private static final int STRING_3_ID = 3;
    private static final int STRING_4_ID = 4;
    private static final int STRING_5_ID = 5;
    private static final int STRING_6_ID = 6;
    private static final int STRING_7_ID = 7;
    private static final int STRING_8_ID = 8;
    private static final int STRING_9_ID = 9;
    private static final int STRING_10_ID = 10;
    private static final int STRING_11_ID = 11;
    private static final int STRING_12_ID = 12;
    private static final int STRING_13_ID = 13;
    private static final String stringTable[] = new String[] {
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")) };

    public DefaultAdministratorProfileUpgradeRule() {
        // Three table entries are seeded here; names outside this set are ignored when the current
        // CPMI table is read.
        getDefaultLegacyProfileName().add(stringTable[STRING_10_ID]);
        getDefaultLegacyProfileName().add(stringTable[STRING_12_ID]);
        getDefaultLegacyProfileName().add(stringTable[STRING_11_ID]);
    }

    private void initMapping(UpgradeEnvironment environment) {

        // A domain migration in progress, a multi-domain server or an already built map each end
        // initialization without building anything.
        if (domainMigrateSvcEx.getDomainDuringMigrate() != null) {
            return;
        }
        if (serverConfiguration.isMultiDomain()) {
            return;
        }

        if (profileUidMap != null) {
            return;
        }
        // The map is assigned before any lookup can fail, so a failure below leaves a non-null,
        // possibly partial map and later calls never retry the build.
        profileUidMap = new HashMap<>();
        Map<String, CPUUID> newProfileUidMap = getLegacyProfileNameToUidMap();
        try {
            Map<String, CPUUID> sourceProfileNameToUid = getSourceLegacyProfilesMap(environment);
            // Only names that have a current uid are required, and each must also exist in the
            // source data; a default profile present locally but missing from the export throws
            // and ends the loop.
            for (String profileName : newProfileUidMap.keySet()) {
                if (!sourceProfileNameToUid.containsKey(profileName)) {
                    throw new CpmGeneralException(stringTable[STRING_6_ID], null, stringTable[STRING_5_ID] + profileName);
                }
                // The key is the source uid and the value is the current uid, so callers can
                // translate references found in imported data.
                profileUidMap.put(sourceProfileNameToUid.get(profileName), newProfileUidMap.get(profileName));
            }
        } catch (CpmGeneralException e) {
            TdLog.error(logger, e.getMessage());
            // A matching error code disables the rule instead of failing the upgrade; any other
            // CpmGeneralException, including one with no error code, propagates to the caller.
            if ((e.getErrorCode() != null) && (e.getErrorCode().equals(stringTable[STRING_4_ID]))) {
                upgradeEnabled = false;
            } else {
                throw e;
            }
        }
    }

    /** gets a map of profile names to uids from the source version */
    private Map<String, CPUUID> getSourceLegacyProfilesMap(UpgradeEnvironment environment) {
        Map<String, CPUUID> map = new HashMap<>();
        ExtraDataObject importedExtraData = migrateExtraDataSvc.importExtraData(environment.getRootPath(), environment.getCurrDomain(), stringTable[STRING_0_ID]);
        // The class check uses equals on getClass, so a subclass of ExtraDataQueryObject is
        // rejected just like a missing object.
        if ((importedExtraData == null) || (!ExtraDataQueryObject.class.equals(importedExtraData.getClass()))) {
            throw new CpmGeneralException(stringTable[STRING_1_ID], null, stringTable[STRING_2_ID]);
        }
        List<CpmiAdministratorProfile> profiles = ((ExtraDataQueryObject) importedExtraData).getResults();
        // Null results yield an empty map after an error log, which makes initMapping throw for
        // the first required profile name.
        if (profiles == null) {
            TdLog.error(stringTable[STRING_3_ID]);
            return map;
        }
        for (CpmiAdministratorProfile profile : profiles) {
            // When two profiles share a name, the map keeps the uid of the last one in the list.
            map.put(profile.getName(), (CPUUID) profile.getObjId());
        }

        return map;
    }

    // gets map of default administrator profile names to uids
    private Map<String, CPUUID> getLegacyProfileNameToUidMap() {
        Map<String, CPUUID> map = new HashMap<>();
        // Each returned row is a serialized Fwset string for one table entry; the table name comes
        // from STRING_7_ID.
        List<String> result = fwmSvc.queryCpmiTable(stringTable[STRING_7_ID],
                null, null, null, false, 0, -1);

        if ((result != null) && (!result.isEmpty())) {
            for (String curr : result) {
                Fwset program = Fwset.fromString(curr);
                String profileName = program.getName();
                // Rows with a null or empty name, or with a name outside the default set, are
                // skipped.
                if ((profileName != null) && (!profileName.isEmpty()) && getDefaultLegacyProfileName().contains(profileName)) {
                    // The uid is read from a nested field addressed by a two-element path, and it
                    // must be in curly-bracket form for fromCurlyBracketString.
                    String value = program.getString(new String[] { stringTable[STRING_8_ID], stringTable[STRING_9_ID] });
                    if ((value != null) && (!value.isEmpty())) {
                        map.put(profileName, CPUUID.fromCurlyBracketString(value));
                    }
                }
            }

            // Both returns give the same map; a null or empty query result yields an empty map, so
            // initMapping then builds an empty mapping without consulting the source data.
            return map;
        }
        return map;
    }

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment environment) {
        // This check comes before the log call, so a disabled rule stays silent on every later
        // call.
        if (!upgradeEnabled) {
            return UpgradeRuleAction.UPGRADE;
        }

        TdLog.info(stringTable[STRING_13_ID]);

        // Multi-domain servers skip the mapping here as well as inside initMapping.
        if (serverConfiguration.isMultiDomain()) {
            return UpgradeRuleAction.UPGRADE;
        }

        initMapping(environment);
        return UpgradeRuleAction.UPGRADE;
    }

    // Builds the mapping lazily when apply has not done so. Returns null when initMapping exits
    // before creating the map, so callers must handle null.
    public Map<CPUUID, CPUUID> getAdministratorProfilesUidsMap(UpgradeEnvironment environment) {
        if (profileUidMap == null) {
            initMapping(environment);
        }
        return profileUidMap;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    public void setFwmSvc(FwmSvc fwmSvc) {
        this.fwmSvc = fwmSvc;
    }

    public void setMigrateExtraDataSvc(MigrateExtraDataSvc migrateExtraDataSvc) {
        this.migrateExtraDataSvc = migrateExtraDataSvc;
    }

    public void setDomainMigrateSvcEx(DomainMigrateSvcEx domainMigrateSvcEx) {
        this.domainMigrateSvcEx = domainMigrateSvcEx;
    }

    public Set<String> getDefaultLegacyProfileName() {
        return defaultLegacyProfileName;
    }

    // first step of decoding an entry of the string table
    private static char[] prepare(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            // Only a one-character entry gets this extra XOR with 0x78 before decode.
            chars[0] ^= 0x78;
        }
        return chars;
    }

    // XORs each character with a repeating five-value key
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles by index modulo 5: index 6 gives 6 % 5 = 1 and key 69.
            switch (index % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
