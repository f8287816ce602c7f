/*
 * Encrypts each sensitive property field of a CMS object, held as JSON, with a private key kept
 * per domain. apply first calls onApplyStart, which makes sure the CMS's domain has a key in
 * privateKeysByDomain and generates one through a fixture work plan the first time that domain is
 * seen. It then walks the property-field array and hands each field to applyCmsProperty, which
 * skips non-sensitive types and overwrites sensitive ones with the encrypted value. The key map
 * lives on the instance, so a key made for one CMS is reused by later calls on the same rule
 * object. Any failure is logged and rethrown as CpmGeneralException.
 */
package com.velrino.management.upgradeRules.cloudRules;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.cloud.default_database.setups.CmsObfuscationKeyLoader;
import com.velrino.management.cloud.exceptions.CloudUpgradeException;
import com.velrino.management.cloud.objects.cms.Cms;
import com.velrino.management.cloud.objects.proxy_objects.NgmCmsConnectionPropertyTypes;
import com.velrino.management.cloud.services.CloudCryptoSvc;
import com.velrino.management.cloud.services.CloudUtilsSvc;
import com.velrino.management.cloud.utils.UpgradeUtils;
import com.velrino.management.fixture_is.FixtureManagerImpl;
import com.velrino.management.fixture_is.loaders.BaseFixtureWorkPlan;
import com.velrino.management.fixture_is.loaders.FixtureLoader;
import com.velrino.management.fixture_is.loaders.FixtureManager;
import com.velrino.management.fixture_is.loaders.InitialObjectsSetupName;
import com.velrino.management.fixture_is.loaders.LoadingPhase;
import com.velrino.management.is.exceptions.CpmGeneralException;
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

/**
 * Upgrade rule for cms property fields
 *
 * will encrypt every sensitive property field of cms according to the appropriate domain private key
 */
@RuleId(id = "1aab53dd-d052-4d82-aacd-64148aa3407f", version = 1)
@RelevantVersions(fromVersion = CpUpgradeVersion.V_R80_20, toVersion = CpUpgradeVersion.V_R80_20_M2)
public class CmsPropertiesEncryptionUpgradeRule implements UpgradeRule {
    private static CPLogger logger = new CPLogger(CmsPropertiesEncryptionUpgradeRule.class);

    /**
     * requesting json object of the cms
     */
    public Class target() {
        // apply casts its input to this type; an input of another type raises ClassCastException,
        // which the catch in apply wraps like any other failure.
        return JsonObject.class;
    }

    /**
     * requesting to apply the upgrade rule for cms object only
     */
    @Override
    public Class<?> appliesTo() {
        return Cms.class;
    }

    public UpgradeRuleAction apply(Object objectToUpgrade, UpgradeEnvironment environment) {
        try {
            // sanity test
            if (objectToUpgrade == null) {
                // A null input is turned into an exception so that it goes through the same
                // logging and wrapping as the catch below.
                throw new Exception(encodedStrings[7]);
            }
            JsonObject cmsObject = (JsonObject) objectToUpgrade;
            String cmsName;
            try {
                cmsName = UpgradeUtils.getCmsName(cmsObject);
            } catch (CloudUpgradeException e) {
                // A failed name lookup does not stop the upgrade; the fallback string is used only
                // in log lines.
                cmsName = encodedStrings[13];
            }
            TdLog.info(logger, encodedStrings[11], cmsName);
            // Must run before the loop, because applyCmsProperty throws when no key is cached for
            // a field's domain, and this is where the CMS domain's key is created.
            onApplyStart(cmsObject);
            // request the property fields of the cms
            JsonObject propertyFieldsArray = UpgradeUtils.getPropertyFieldsArray(cmsObject);
            TdLog.info(logger, encodedStrings[9], propertyFieldsArray.size());
            // An empty array skips the loop, leaves the CMS unchanged and still returns UPGRADE.
            for (int i = 0; i < propertyFieldsArray.size(); i++) {
                TdLog.info(logger, encodedStrings[15], i);
                JsonObject propertyField = propertyFieldsArray.getFromArray(i);
                NgmCmsConnectionPropertyTypes jsonPropertyFieldType = UpgradeUtils.getPropertyFieldType(propertyField);
                TdLog.info(logger, encodedStrings[8], jsonPropertyFieldType);
                // The first failing field ends the loop, so fields handled earlier may already
                // have been rewritten in place when the exception propagates.
                applyCmsProperty(cmsName, jsonPropertyFieldType, propertyField);
            }
            TdLog.info(logger, encodedStrings[12], cmsName);
            return UpgradeRuleAction.UPGRADE;
        } catch (Exception e) {
            TdLog.error(logger, encodedStrings[14], e.getMessage());
            // Every exception from the steps above, including CloudUpgradeException from
            // applyCmsProperty, ends here and is wrapped with the original as its cause.
            throw new CpmGeneralException(encodedStrings[10], null, encodedStrings[6], e);
        }
    }

    /**
     * A key is created at most once per domain id per rule instance; a domain already in the map
     * is left alone. A null from createPrivateKey fails the whole CMS instead of storing null in
     * the map.
     */
    private void onApplyStart(JsonObject cmsObjectJson) throws Exception {
        TdLog.info(logger, encodedStrings[17]);
        // getting the domainUID of the cms object
        CPUUID domainUID = UpgradeUtils.getDomainId(cmsObjectJson);
        // discover the private key of the domain
        String privateKey = getPrivateKeyForDomain(domainUID);
        if (privateKey == null) {
            // create a new private key for this domain
            privateKey = createPrivateKey();
            if (privateKey == null) {
                // failed to create a private key
                String errMsg = encodedStrings[16];
                TdLog.error(logger, errMsg);
                throw new Exception(errMsg);
            }
            privateKeysByDomain.put(domainUID, privateKey);
        }
    }

    private void applyCmsProperty(String cmsName, NgmCmsConnectionPropertyTypes jsonFieldType, JsonObject jsonPropertyField) throws Exception {
        TdLog.info(logger, encodedStrings[2]);
        // Non-sensitive fields return early, keeping their plain value.
        if (!cloudUtilsSvc.isSensitiveField(jsonFieldType)) {
            // only encrypt sensitive fields
            return;
        }
        // get the proper private key according to the property field's domainUID
        CPUUID domainUID = UpgradeUtils.getDomainId(jsonPropertyField);
        // The lookup uses the field's own domain id, not the CMS's, so a field whose domain has no
        // cached key on this instance makes the whole CMS fail.
        String privateKey = getPrivateKeyForDomain(domainUID);
        if (privateKey == null) {
            String errorMsg = String.format(encodedStrings[3], domainUID);
            TdLog.error(logger, errorMsg);
            throw new CloudUpgradeException(errorMsg);
        }
        // read the property "value" in order to encrypt
        String plainPropertyValue = UpgradeUtils.getPropertyFieldValue(jsonPropertyField);
        TdLog.info(logger, encodedStrings[4], jsonFieldType, cmsName);
        // calling the encryption by key
        String encryptedPropertyValue = cloudCryptoSvc.encryptByKey(plainPropertyValue, privateKey);
        TdLog.info(logger, encodedStrings[1]);
        // creating the JsonObject of the encrypted string
        JsonObject encodedPropWrapper = new JsonObject(JacksonContext.getObjectMapper().valueToTree(encryptedPropertyValue));
        // saving it in the property's wrapper
        jsonPropertyField.put(encodedStrings[0], encodedPropWrapper);
        TdLog.info(logger, encodedStrings[5], cmsName);
    }

    /**
     * discover the private key of the domain
     */
    private String getPrivateKeyForDomain(CPUUID cmsDomainUID) {
        // Returns null for any domain id this instance has not stored yet.
        return privateKeysByDomain.get(cmsDomainUID);
    }

    /**
     * creating new private key
     *
     * done by creating a base fixture workplan using CmsObfuscationKeyLoader
     */
    private String createPrivateKey() throws Exception {
        // Runs a work plan holding one loader for the DB_WORK setup in the OBJECTS phase, then
        // reads back the key that loader kept. Any Throwable, errors included, becomes a checked
        // Exception whose message is formatted from the caught throwable.
        try {
            // create new workPlan
            BaseFixtureWorkPlan workPlan = new BaseFixtureWorkPlan();
            // loader - creates the private key
            CmsObfuscationKeyLoader cmsPrivateKeyLoader = new CmsObfuscationKeyLoader(UpgradeOperationsDefaultObjects.DONT_LOAD_IN_UPGRADE_SETUP);
            // add the loader for the DB_WORK setup
            workPlan.addLoaders(LoadingPhase.OBJECTS, Arrays.asList(new InitialObjectsSetupName[]{InitialObjectsSetupName.DB_WORK}),
                    new FixtureLoader[]{cmsPrivateKeyLoader});
            // create manager and run workPlan
            FixtureManager fixtureManager = new FixtureManagerImpl();
            fixtureManager.addWorkPlan(workPlan);
            // The list given to run names the same DB_WORK setup the loader was registered under
            // above.
            List<InitialObjectsSetupName> Setups = new ArrayList<>();
            Setups.add(InitialObjectsSetupName.DB_WORK);
            fixtureManager.run(Setups);
            // Read only after run returns; whatever the loader holds, null included, is returned,
            // and onApplyStart treats null as a failure.
            return cmsPrivateKeyLoader.getPrivateKey();
        } catch (Throwable e) {
            String errorMsg = String.format(encodedStrings[18], e);
            throw new Exception(errorMsg);
        }
    }

    /**
     * service used for encrypting by key
     */
    public void setCloudCryptoSvc(CloudCryptoSvc cloudCryptoSvc) {
        this.cloudCryptoSvc = cloudCryptoSvc;
    }

    /**
     * needed in order to know if a property field is sensitive data
     */
    public void setCloudUtilsSvc(CloudUtilsSvc cloudUtilSvc) {
        this.cloudUtilsSvc = cloudUtilSvc;
    }

    /**
     * Both services are injected through the setters above and are used by applyCmsProperty, one
     * for the sensitivity check and one for encryption.
     */
    private CloudCryptoSvc cloudCryptoSvc;
    private CloudUtilsSvc cloudUtilsSvc;
    /**
     * map from domain id to the generated private key (key is in string format)
     */
    private Map<CPUUID, String> privateKeysByDomain = new HashMap<>();
    /**
     * Messages and the property key used above, looked up by position; each entry is produced once
     * at class load by the two helpers below.
     */
    private static final String[] encodedStrings = {
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars(""))
    };

    /**
     * Only a one-character input is changed here, by XOR with 72; longer inputs are passed on as a
     * fresh char array, which xorCharsToString then changes in place.
     */
    private static char[] stringToXorChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 72;
        }
        return chars;
    }

    private static String xorCharsToString(char[] chars) {
        for (int i = 0, length = chars.length; i < length; ++i) {
            // The XOR key cycles every five positions: index 0 uses 114, 1 uses 82, 2 uses 87, 3
            // uses 61 and 4 uses 72, so index 7 falls in case 2 and is XORed with 87. Running the
            // same pass twice restores the original chars.
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 114);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 82);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 87);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 61);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 72);
            }
        }
        // intern returns the pooled instance, so equal results share one String object.
        return new String(chars).intern();
    }
}
