/*
 * Refreshes the gateway name and IP address stored on each GatewayStaticProfilesConfiguration from
 * the gateway's overview object, looked up by the stored gateway reference. With no gateway
 * reference the object is upgraded unchanged. A missing overview or a
 * DataIntegrityViolationException skips the object with a warning. The RunAfter annotation names
 * the geo protection, parser configuration, profile and gateway object types. objectCrudSvc must
 * be injected through its setter before apply runs.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.classes.dle.CpmiObjectWithIpaddrOverview;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ngm_api.ObjectRequestMode;
import com.velrino.management.dlecommon.ngm_api.VisualisedCheckPointObject;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.anti_malware.dummy.CpmiArmadaNewProfile;
import com.velrino.objects.base_classes.FwParsersConfiguration;
import com.velrino.objects.classes.dummy.CpmiCpProfile;
import com.velrino.objects.classes.dummy.CpmiObjectCkp;
import com.velrino.objects.geo_protections.GeoProtectionProfile;
import com.velrino.objects.satellite.GatewayStaticProfilesConfiguration;

import org.springframework.dao.DataIntegrityViolationException;

@Infrastructure
@RunAfter(
        types = {GeoProtectionProfile.class, FwParsersConfiguration.class, CpmiArmadaNewProfile.class, CpmiCpProfile.class, CpmiObjectCkp.class}
)
public class GatewayStaticProfilesConfigurationUpgradeRule implements UpgradeRule {
    private static final CPLogger logger = new CPLogger(GatewayStaticProfilesConfigurationUpgradeRule.class);
    private ObjectCrudSvc objectCrudSvc;
    // Two warning messages, built once at class load through prepareChars and xorDecode.
    private static final String[] stringTable = new String[]{xorDecode(prepareChars("")), xorDecode(prepareChars(""))};

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public UpgradeRuleAction apply(Object object, UpgradeEnvironment environment) {
        // Unchecked cast; any other object type fails here with ClassCastException, which the
        // catch below does not handle.
        GatewayStaticProfilesConfiguration gatewayStaticProfilesConfiguration = (GatewayStaticProfilesConfiguration)object;

        try {
            if (gatewayStaticProfilesConfiguration.getGateway() != null) {
                // RELAXED mode with BASIC_ONLY info; a null result is handled just below rather
                // than caught as an exception.
                VisualisedCheckPointObject gwOvrw = this.objectCrudSvc.getOverviewObject(gatewayStaticProfilesConfiguration.getGateway(), ObjectCrudSvc.ObjectInfo.BASIC_ONLY, ObjectRequestMode.RELAXED);
                if (gwOvrw == null) {
                    TdLog.warn(logger, stringTable[0]);
                    return UpgradeRuleAction.SKIP;
                }

                gatewayStaticProfilesConfiguration.setGatewayName(gwOvrw.getName());
                // The overview is cast to CpmiObjectWithIpaddrOverview to read its IP address, so
                // an overview of another type throws ClassCastException, which is not caught.
                gatewayStaticProfilesConfiguration.setIpAddr(((CpmiObjectWithIpaddrOverview)(Object)gwOvrw).getIpAddress());
            }

            return UpgradeRuleAction.UPGRADE;
        } catch (DataIntegrityViolationException e) {
            TdLog.warn(logger, stringTable[1]);
            return UpgradeRuleAction.SKIP;
        }
    }

    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return GatewayStaticProfilesConfiguration.class;
    }

    // A one-character input is XORed with 89 before xorDecode, so its only char gets both 89 and
    // the index-0 key 45.
    private static char[] prepareChars(String str) {
        char[] chars = ((String)str).toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 89);
        }

        return chars;
    }

    // Reverses the repeating five-key XOR masking of an encoded string.
    private static String xorDecode(char[] cArr) {
        // Keys cycle by position as 45, 97, 55, 3, 89; index 8 gives 8 % 5 = 3 and key 3.
        int ch;
        for(int i = 0; i < cArr.length; ++i) {
            char c = cArr[i];
            switch(i % 5) {
                case 0:
                    ch = 45;
                    break;
                case 1:
                    ch = 97;
                    break;
                case 2:
                    ch = 55;
                    break;
                case 3:
                    ch = 3;
                    break;
                default:
                    ch = 89;
            }

            cArr[i] = (char)(c ^ ch);
        }

        return (new String(cArr)).intern();
    }

}
