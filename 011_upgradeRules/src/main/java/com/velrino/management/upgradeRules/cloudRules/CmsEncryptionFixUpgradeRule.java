/*
 * Rewrites the sensitive connection properties of each Cms object during upgrade so they are
 * encrypted with a per-domain key instead of an older shared key. For each entity, apply calls
 * onApplyStart, which loads the old key from the system domain once per rule instance and creates
 * a new key for the entity's domain the first time that domain is seen. Apply then walks the
 * property array and passes each field to applyCmsProperty, which decrypts sensitive values with
 * the old key, re-encrypts them with the domain key and writes them back into the JSON. The key
 * cache and the missing-key flag are instance state shared across every apply call on one
 * instance.
 */
package com.velrino.management.upgradeRules.cloudRules;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.cloud.default_database.setups.CmsObfuscationKeyLoader;
import com.velrino.management.cloud.exceptions.CloudCryptoException;
import com.velrino.management.cloud.exceptions.CloudUpgradeException;
import com.velrino.management.cloud.objects.cms.Cms;
import com.velrino.management.cloud.objects.cms.CmsObfuscationKey;
import com.velrino.management.cloud.objects.proxy_objects.NgmCmsConnectionPropertyTypes;
import com.velrino.management.cloud.services.CloudCryptoSvc;
import com.velrino.management.cloud.services.CloudUtilsSvc;
import com.velrino.management.cloud.utils.UpgradeUtils;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.fixture_is.FixtureManagerImpl;
import com.velrino.management.fixture_is.loaders.BaseFixtureWorkPlan;
import com.velrino.management.fixture_is.loaders.FixtureLoader;
import com.velrino.management.fixture_is.loaders.FixtureManager;
import com.velrino.management.fixture_is.loaders.InitialObjectsSetupName;
import com.velrino.management.fixture_is.loaders.LoadingPhase;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.RelevantVersions;
import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.CpUpgradeVersion;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.UpgradeOperationsDefaultObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RuleId(id = "28067a74-9b53-40d2-b538-5bc0fc7c6ffc", version = 1)
@RelevantVersions(fromVersion = CpUpgradeVersion.V_R80_20_M2, toVersion = CpUpgradeVersion.V_R80_30)
@SuppressWarnings({"unchecked", "rawtypes"})
public class CmsEncryptionFixUpgradeRule implements UpgradeRule {

    private static CPLogger logger = new CPLogger(CmsEncryptionFixUpgradeRule.class);

    private CloudCryptoSvc cloudCryptoSvc;
    private CloudUtilsSvc cloudUtilsSvc;
    private ObjectCrudSvc objectCrudSvc;
    private ObjectStoreSession objectStoreSession;

    private static final CPUUID obfuscationKeyId = CPUUID.fromString(decodeString(toCharBuffer("")));

    // New keys created by createPrivateKey, cached per domain id so that every Cms in one domain
    // is re-encrypted with the same key during this instance's run.
    private Map<CPUUID,String> privateKeysByDomain = new HashMap<>();
    // Set after the database lookup finds no old key, so later entities skip the lookup and are
    // left untouched.
    private boolean oldKeyMissing = false;
    // Loaded once and then reused for every entity. While it stays null, no property is rewritten.
    private String oldPrivateKey = null;

    // These messages are addressed by index throughout the class, and indexes 0 and 12 are used as
    // String.format patterns, so reordering entries changes both logging and formatting.
    private static final String[] messages = {
            /*0*/ decodeString(toCharBuffer("")),
            /*1*/ decodeString(toCharBuffer("")),
            /*2*/ decodeString(toCharBuffer("")),
            /*3*/ decodeString(toCharBuffer("")),
            /*4*/ decodeString(toCharBuffer("")),
            /*5*/ decodeString(toCharBuffer("")),
            /*6*/ decodeString(toCharBuffer("")),
            /*7*/ decodeString(toCharBuffer("")),
            /*8*/ decodeString(toCharBuffer("")),
            /*9*/ decodeString(toCharBuffer("")),
            /*10*/decodeString(toCharBuffer("")),
            /*11*/decodeString(toCharBuffer("")),
            /*12*/decodeString(toCharBuffer("")),
            /*13*/decodeString(toCharBuffer("")),
            /*14*/decodeString(toCharBuffer("")),
            /*15*/decodeString(toCharBuffer("")),
            /*16*/decodeString(toCharBuffer("")),
            /*17*/decodeString(toCharBuffer("")),
            /*18*/decodeString(toCharBuffer("")),
            /*19*/decodeString(toCharBuffer("")),
            /*20*/decodeString(toCharBuffer("")),
            /*21*/decodeString(toCharBuffer("")),
            /*22*/decodeString(toCharBuffer("")),
            /*23*/decodeString(toCharBuffer(""))
    };

    public Class target() {
        return JsonObject.class;
    }

    @Override
    public Class<?> appliesTo() {
        return Cms.class;
    }

    // Any exception from the steps below is caught once at the end, logged, and rethrown as a
    // CpmGeneralException with the original as its cause. That includes the one thrown for a null
    // entity.
    public UpgradeRuleAction apply(Object entity, UpgradeEnvironment upgradeEnvironment) {
        try {
            if (entity == null){
                throw new Exception(messages[4]);
            }

            JsonObject objToUpgrade = (JsonObject) entity;

            String cmsName;
            try {
                // A failure to read the name does not stop the upgrade; a fixed table message is
                // used as the name for logging.
                cmsName = UpgradeUtils.getCmsName(objToUpgrade);
            } catch(CloudUpgradeException ex){
                cmsName = messages[7];
            }

            TdLog.info(logger, messages[2], new Object[]{cmsName});
            if (!onApplyStart(objToUpgrade)){
                // With no old key in the database there is nothing to decrypt, so the entity is
                // returned for upgrade unchanged.
                return UpgradeRuleAction.UPGRADE;
            }

            JsonObject propertiesArr = UpgradeUtils.getPropertyFieldsArray(objToUpgrade);
            TdLog.info(logger, messages[6], new Object[]{propertiesArr.size()});

            // Fields are handled in array order. A sensitive field that fails with
            // CloudUpgradeException aborts the whole entity through the outer catch.
            for (int i =0 ; i<propertiesArr.size() ; i++){
                TdLog.info(logger, messages[5], new Object[]{i});
                JsonObject field = propertiesArr.getFromArray(i);
                NgmCmsConnectionPropertyTypes propType = UpgradeUtils.getPropertyFieldType(field);

                TdLog.info(logger, messages[8], new Object[]{propType});
                applyCmsProperty(cmsName, propType, field);
            }

            TdLog.info(logger, messages[9], new Object[]{cmsName});
            return UpgradeRuleAction.UPGRADE;

        } catch (Exception e) {
            TdLog.error(logger, messages[10], new Object[]{e.getMessage()});
            throw new CpmGeneralException(messages[11], null, messages[3], e);
        }
    }

    // Returns false only when no old key exists. Otherwise it ensures a new key is cached for the
    // entity's domain, and throws if key creation yields null.
    private boolean onApplyStart(JsonObject objToUpgrade) throws Exception {
        TdLog.info(logger, messages[23]);

        // The old-key lookup runs at most once per instance: a found key is kept in the field, and
        // a miss is remembered by the flag.
        if (oldPrivateKey == null){
            if (oldKeyMissing){
                return false;
            }

            oldPrivateKey = getOldPrivateKeyFromDb();
            if (oldPrivateKey == null){
                oldKeyMissing = true;
                return false;
            }
        }

        CPUUID domainId = UpgradeUtils.getDomainId(objToUpgrade);
        String privateKey = getPrivateKeyForDomain(domainId);

        if (privateKey == null){
            // A key is created only for a domain not yet in the cache, so a second Cms in the same
            // domain reuses the first key.
            privateKey = createPrivateKey();

            if (privateKey == null){
                String errMsg = messages[22];
                TdLog.error(logger, errMsg);
                throw new Exception(errMsg);
            }

            privateKeysByDomain.put(domainId, privateKey);
        }

        return true;
    }

    /**
     * Looks up the old CMS obfuscation key in the system domain; returns null if it does not exist.
     */
    private String getOldPrivateKeyFromDb() {
        // Switches to the system domain to read the key and restores the previous domain in
        // finally. No restore happens if switchDomain itself failed, because prevDomainId is then
        // still null.
        CPUUID prevDomainId = null;
        try {
            prevDomainId = objectStoreSession.switchDomain(ObjectsConstants.Domains.SYSTEM_DOMAIN);
            CmsObfuscationKey keyObj = (CmsObfuscationKey) objectCrudSvc.getObject(obfuscationKeyId,
                    ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
            return keyObj.getPrivateKey();
        } catch (ObjectNotFoundException e) {
            TdLog.info(logger, messages[1], new Object[]{e.getMessage()});
            return null;
        } finally {
            if (prevDomainId != null){
                objectStoreSession.switchDomain(prevDomainId);
            }
        }
    }

    // Non-sensitive types are left as they are. For a sensitive one, the stored value is decrypted
    // with the old key and re-encrypted with the key cached for the property's own domain id.
    private void applyCmsProperty(String cmsName, NgmCmsConnectionPropertyTypes propType, JsonObject property) throws Exception {
        TdLog.info(logger, messages[15]);
        if (!cloudUtilsSvc.isSensitiveField(propType)){
            return;
        }
        // apply only reaches here after onApplyStart has set the old key, so this branch guards
        // direct calls.
        if (oldPrivateKey == null){
            TdLog.error(logger, messages[21]);
            return;
        }

        TdLog.info(logger, messages[16], new Object[]{propType, cmsName});
        String fieldValue = UpgradeUtils.getPropertyFieldValue(property);

        String decryptedValue;
        try{
            TdLog.info(logger, messages[14]);
            decryptedValue = cloudCryptoSvc.decryptByKey(fieldValue, oldPrivateKey);

        } catch (CloudCryptoException e) {
            // A value that does not decrypt with the old key is skipped and keeps its current
            // content, and processing continues with the next field.
            TdLog.info(logger, messages[20]);
            return;
        }

        // The domain id is read from the property, not the Cms object. If it differs from the one
        // onApplyStart cached a key for, the lookup is null and the error below is thrown.
        CPUUID domainId = UpgradeUtils.getDomainId(property);
        String privateKey = getPrivateKeyForDomain(domainId);

        if (privateKey == null){
            String errMsg = String.format(messages[12], domainId);
            TdLog.error(logger, errMsg);
            throw new CloudUpgradeException(errMsg);
        }

        TdLog.info(logger, messages[18]);
        String encryptedValue = cloudCryptoSvc.encryptByKey(decryptedValue, privateKey);

        TdLog.info(logger, messages[17]);
        // The encrypted string is wrapped as a JSON text node via the shared Jackson mapper, so
        // the field written under message 19 holds a string value.
        JsonObject encryptedValObj = new JsonObject(JacksonContext.getObjectMapper().valueToTree(encryptedValue));
        property.put(messages[19], encryptedValObj);

        TdLog.info(logger, messages[13], new Object[]{cmsName});
    }

    private String getPrivateKeyForDomain(CPUUID domainId){
        return privateKeysByDomain.get(domainId);
    }

    // Builds a fixture work plan with a single key loader in the OBJECTS phase for the DB_WORK
    // setup, runs it, and reads the generated key from the loader. Any Throwable is turned into a
    // plain Exception whose message is formatted from message 0 and the error.
    private String createPrivateKey() throws Exception {
        try {

            // create a new key
            BaseFixtureWorkPlan workPlan = new BaseFixtureWorkPlan();
            CmsObfuscationKeyLoader keyLoader = new CmsObfuscationKeyLoader(UpgradeOperationsDefaultObjects.DONT_LOAD_IN_UPGRADE_SETUP);
            workPlan.addLoaders(LoadingPhase.OBJECTS, Arrays.asList(InitialObjectsSetupName.DB_WORK), new FixtureLoader[]{keyLoader});

            FixtureManager fixtureManager = new FixtureManagerImpl();
            fixtureManager.addWorkPlan(workPlan);
            List<InitialObjectsSetupName> setupsToInit = new ArrayList<>();
            setupsToInit.add(InitialObjectsSetupName.DB_WORK);
            fixtureManager.run(setupsToInit);

            return keyLoader.getPrivateKey();

        } catch (Throwable e) {
            String errMsg = String.format(messages[0], e);
            throw new Exception(errMsg);
        }
    }

    public void setCloudCryptoSvc(CloudCryptoSvc cloudCryptoSvc) {
        this.cloudCryptoSvc = cloudCryptoSvc;
    }

    public void setCloudUtilsSvc(CloudUtilsSvc cloudUtilsSvc) {
        this.cloudUtilsSvc = cloudUtilsSvc;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setObjectStoreSession(ObjectStoreSession objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    // XORs char i with key[i % 5], so index 8 uses key[3] = 63. It changes the passed array in
    // place and interns the resulting string.
    private static String decodeString(final char[] value) {
        final char xorArray[] = new char[]{81, 77, 48, 63, 2};
        char[] buffer = value;
        for (int i = 0, max; i < (max = buffer.length); i++) {
            buffer[i] ^= xorArray[i % 5];
        }
        return new String(buffer).intern();
    }

    // Only a one-char input is XORed with 2 before decodeString applies its own key. All other
    // inputs are returned as a plain char copy.
    private static char[] toCharBuffer(final String value) {
        final char[] buffer = value.toCharArray();
        if (buffer.length == 1) {
            buffer[0] ^= 2;
        }
        return buffer;
    }
}
