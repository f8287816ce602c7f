/*
 * An R80_30 to R80_40 upgrade rule that runs on a policy package's JSON and, when the package's
 * upgrade flag is set, makes sure a simplified threat policy exists for it and points at the
 * RecommendedForPerimeterProfileUid profile. If the JSON holds a simplified policy UUID, that
 * policy is loaded and its main profile is rewritten only when the check allows it. Otherwise the
 * factory creates a new policy, and its object ID is written back into the JSON. Both paths finish
 * in setSimplifiedThreatProfile, which resolves the real profile UID and persists the policy
 * through the CRUD service. The four collaborators are set through setters and must all be set
 * before apply runs.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.default_database.setups.dynamic_threat.SimplifiedThreatPolicyFactory;
import com.velrino.management.policy_package.objects.policy_package.PolicyPackage;
import com.velrino.management.threat.upgrade_import.fromR80_30_ToR80_40.Services.ThreatProfileObjidToDomainMapperService;
import com.velrino.management.upgrade.UpgradeDefaultDatabaseManager;
import com.velrino.management.upgrade.anno.RelevantVersions;
import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.CpUpgradeVersion;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.constants.DynamicThreatObjectsConstants;
import com.velrino.objects.threat_prevention.SimplifiedThreatPolicy;

/**
 * Simplified threat policies are upgraded first, so a UUID read from a package's JSON can already
 * be loaded by the CRUD service.
 */
@RunAfter(types = {SimplifiedThreatPolicy.class})
@RelevantVersions(fromVersion = CpUpgradeVersion.V_R80_30, toVersion = CpUpgradeVersion.V_R80_40)
@RuleId(id = "ba8b581b-2b0a-4f70-bb75-a24e95e89e2c")
public class UpgradeRuleForPolicyPackage implements UpgradeRule{

    private static final CPLogger logger = new CPLogger(UpgradeRuleForPolicyPackage.class);
    // All four collaborators stay null until their setters run; apply dereferences them without
    // checks.
    private SimplifiedThreatPolicyFactory simplifiedThreatPolicyFactory;
    private UpgradeDefaultDatabaseManager upgradeDefaultDatabaseManager;
    private ObjectCrudSvc objectCrudSvc;
    private ThreatProfileObjidToDomainMapperService threatProfileObjidToDomainMapperService;

    // Built once at class load, in array order; apply reads JSON keys and log templates by index,
    // so reordering entries silently changes which field is read.
    private static final String[] messages = {
            decodeString(prepareChars("")), /*0*/
            decodeString(prepareChars("")), /*1*/
            decodeString(prepareChars("")), /*2*/
            decodeString(prepareChars("")), /*3*/
            decodeString(prepareChars("")), /*4*/
            decodeString(prepareChars("")), /*5*/
            decodeString(prepareChars("")), /*6*/
            decodeString(prepareChars("")), /*7*/
            decodeString(prepareChars("")), /*8*/
            decodeString(prepareChars("")), /*9*/
            decodeString(prepareChars("")), /*10*/
            decodeString(prepareChars("")), /*11*/
            decodeString(prepareChars("")), /*12*/
            decodeString(prepareChars("")), /*13*/
            decodeString(prepareChars("")), /*14*/
            decodeString(prepareChars("")), /*15*/
            decodeString(prepareChars("")), /*16*/
            decodeString(prepareChars("")), /*17*/
            decodeString(prepareChars("")) /*18*/
    };

    // Always returns UPGRADE, so the package itself is never dropped; the rule works only through
    // side effects on the JSON and on stored simplified policies.
    public UpgradeRuleAction apply(Object json, UpgradeEnvironment environment) {
        TdLog.info(logger, messages[15]);

        // A json argument of any other type fails here with ClassCastException.
        JsonObject jsonObject = (JsonObject) json;

        String name = jsonObject.getString(messages[12]);
        TdLog.info(logger, messages[13],name);

        boolean isToUpgradeThreatProfile =  jsonObject.getBoolean(messages[17]);
        TdLog.info(logger, messages[18], isToUpgradeThreatProfile);

        // With the flag false, no simplified policy is touched.
        if (!isToUpgradeThreatProfile){
            TdLog.info(logger, messages[11]);
            return UpgradeRuleAction.UPGRADE;
        }

        CPUUID uuidoOfSimplifiedPolicy = jsonObject.getUuid(messages[14]);
        TdLog.info(logger, messages[16],uuidoOfSimplifiedPolicy);

        try {
            // A null UUID means the package references no simplified policy yet, so one is created
            // instead of verified.
            if (uuidoOfSimplifiedPolicy != null){
                verifyDefaultProfileInSimplifiedPolicy(environment,uuidoOfSimplifiedPolicy);
                } else {
                // The current domain UUID is passed where the callee's parameter is named for a
                // policy package, and it flows on into the profile lookup.
                createSimplifiedPolicyAndUpdate(jsonObject,environment.getCurrDomain());
            }
        } catch (EntityLockException | ObjectNotFoundException | ActionCannotBeExecutedException | ValidationException e) {
            // Checked service failures become unchecked, so the rule run stops instead of
            // returning a status.
            throw new RuntimeException(e);
        }

        return UpgradeRuleAction.UPGRADE;
    }

    private void verifyDefaultProfileInSimplifiedPolicy(UpgradeEnvironment environment,CPUUID uuidOfSimplifiedPolicy) throws ObjectNotFoundException, ValidationException, EntityLockException, ActionCannotBeExecutedException {
        TdLog.info(logger, messages[7]);
        // The cast assumes the stored UUID names a SimplifiedThreatPolicy; basic-only loading is
        // enough to read and set the main profile.
        SimplifiedThreatPolicy simplifiedThreatPolicy = (SimplifiedThreatPolicy) objectCrudSvc.getObject(uuidOfSimplifiedPolicy, ObjectCrudSvc.ObjectInfo.BASIC_ONLY);

        if (isChangeSimplifiedThreatProfileObjidNeeded(environment.getCurrDomain(), simplifiedThreatPolicy)){
            setSimplifiedThreatProfile(environment.getCurrDomain(), simplifiedThreatPolicy);
        }
    }

    // Mutates the caller's JsonObject by adding the new policy reference, which later upgrade
    // steps then see.
    private void createSimplifiedPolicyAndUpdate(JsonObject jsonObject,CPUUID uuidOfPolicyPackage) throws EntityLockException, ActionCannotBeExecutedException, ObjectNotFoundException, ValidationException {
        TdLog.info(logger, messages[1],jsonObject.toString());

        JsonObject newJsonObject;
        String policyPackageName = jsonObject.getString(messages[6]);

        SimplifiedThreatPolicy simplifiedThreatPolicy = simplifiedThreatPolicyFactory.createSimplifiedThreatPolicy(policyPackageName);

        // A null factory result stops the upgrade with an unchecked exception.
        if (simplifiedThreatPolicy == null){
            throw new RuntimeException(messages[3]);
        }

        TdLog.info(logger, messages[4],simplifiedThreatPolicy.getObjId());
        // The object ID is converted to a Jackson tree so it can be stored as a JSON node rather
        // than as a plain string.
        newJsonObject = new JsonObject(JacksonContext.getObjectMapper().valueToTree(simplifiedThreatPolicy.getObjId()));

        TdLog.info(logger, messages[5], newJsonObject.toString());
        jsonObject.put(messages[2], newJsonObject);
        // The new policy is stored with the profile set before this method returns.
        setSimplifiedThreatProfile(uuidOfPolicyPackage, simplifiedThreatPolicy);
}

    // Returns true when the current profile is null or equals the mapped objid for the domain, and
    // false when it differs. Example: profile A with mapped value A gives true and the profile is
    // replaced; profile B with mapped value A gives false and B is kept. If the lookup yields null
    // while the profile is set, equals fails and the result is false.
    private Boolean isChangeSimplifiedThreatProfileObjidNeeded(CPUUID uuidOfPolicyPackage, SimplifiedThreatPolicy simplifiedThreatPolicy) {

        CPUUID simplifiedPolicyProfile = simplifiedThreatPolicy.getThreatPreventionMainProfile();

        TdLog.info(logger, messages[10],simplifiedPolicyProfile);
        String objid = (String) threatProfileObjidToDomainMapperService.ThreatProfileObjidToDomainMapper().get(uuidOfPolicyPackage.toString());

        if (simplifiedPolicyProfile != null && !simplifiedPolicyProfile.toString().equals(objid)){
            TdLog.info(logger, messages[9]);
            return false;
        }
        TdLog.info(logger, messages[8]);
        return true;

        }

    // The profile UID is first resolved for the given domain, then set, then saved; calling update
    // before the setter would persist the old profile.
    private void setSimplifiedThreatProfile(CPUUID uuidOfPolicyPackage, SimplifiedThreatPolicy simplifiedThreatPolicy) throws ObjectNotFoundException, ValidationException, EntityLockException, ActionCannotBeExecutedException {
        TdLog.info(logger, messages[0]);
        simplifiedThreatPolicy.setThreatPreventionMainProfile(upgradeDefaultDatabaseManager.getRealUidDuringUpgrade(DynamicThreatObjectsConstants.RecommendedForPerimeterProfileUid, uuidOfPolicyPackage));
        objectCrudSvc.update(simplifiedThreatPolicy);
    }



    // The rule receives raw JSON, while appliesTo names PolicyPackage as the object kind.
    public Class target() {
        return JsonObject.class;
    }

    @Override
    public Class<?> appliesTo() {
        return PolicyPackage.class;
    }

    public void setSimplifiedThreatPolicyFactory(SimplifiedThreatPolicyFactory simplifiedThreatPolicyFactory) {
        this.simplifiedThreatPolicyFactory = simplifiedThreatPolicyFactory;
    }

    public void setUpgradeDefaultDatabaseManager(UpgradeDefaultDatabaseManager upgradeDefaultDatabaseManager) {
        this.upgradeDefaultDatabaseManager = upgradeDefaultDatabaseManager;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setThreatProfileObjidToDomainMapperService(ThreatProfileObjidToDomainMapperService threatProfileObjidToDomainMapperService) {
        this.threatProfileObjidToDomainMapperService = threatProfileObjidToDomainMapperService;
    }

    // Only a one-char string gets this extra XOR before decodeString; longer strings pass through
    // unchanged.
    private static char[] prepareChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5f;
        }
        return chars;
    }

    // XORs each char with a repeating five-value key
    private static String decodeString(char[] chars) {
        final char[] KEYS = {15, 27, 12, 91, 95};
        for (int i = 0, length = chars.length; i < length; i++) {
            // The key index cycles with i % 5, so for example char 7 uses KEYS[2].
            chars[i] ^= KEYS[i % KEYS.length];
        }
        // Interning makes each decoded entry the canonical String instance.
        return (new String(chars)).intern();
    }
}
