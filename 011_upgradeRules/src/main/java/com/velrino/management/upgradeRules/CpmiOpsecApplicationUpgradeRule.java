/*
 * Rewrites the administrator profile references held in an OPSEC application's CPMI and LEA
 * settings during upgrade. When the migration service reports a move between SMC and MDS in either
 * direction, the profile in each active settings object is cleared. Otherwise, on a server that is
 * not multi-domain, it asks the injected DefaultAdministratorProfileUpgradeRule for a map from old
 * profile values to new profile uids and replaces each profile found there. On a multi-domain
 * server it only logs. apply uses domainMigrateSvc on every call, serverConfiguration on every
 * non-migration call and adminProfileRule only on a non-multi-domain server, so those setters must
 * run first; unless an exception is thrown the object is always returned for UPGRADE.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgradeRules.PrePostRules.DefaultAdministratorProfileUpgradeRule;
import com.velrino.objects.classes.dummy.CpmiLeaSettings;
import com.velrino.objects.classes.dummy.CpmiOpsecApplication;
import com.velrino.objects.classes.dummy.CpmiSettings;

import java.util.Map;

@Infrastructure
public class CpmiOpsecApplicationUpgradeRule implements UpgradeRule {

    /**
     * Package-private and set through setDefaultAdministratorProfileUpgradeRule; its map is the
     * only source of replacement profile uids.
     */
    DefaultAdministratorProfileUpgradeRule adminProfileRule;

    /**
     * apply indexes this array by position: 0, 3 and 4 serve the missing-map error, 2 and 5 log
     * CPMI and LEA replacements, and 1 logs the multi-domain case.
     */
    private static final String[] messages = new String[]{
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars(""))};

    private ServerConfiguration serverConfiguration;

    private DomainMigrateSvc domainMigrateSvc;

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    public void setDefaultAdministratorProfileUpgradeRule(DefaultAdministratorProfileUpgradeRule adminProfileRule) {
        this.adminProfileRule = adminProfileRule;
    }

    public UpgradeRuleAction apply(Object o, UpgradeEnvironment env) {
        CpmiOpsecApplication application = (CpmiOpsecApplication) o;
        // The constant is the receiver of equals, so a null operation compares false and falls
        // through to the other branches; getMigrateTaskOperation may be called twice.
        if (DomainMigrateSvc.MigrateOperation.SMC_TO_MDS.equals(domainMigrateSvc.getMigrateTaskOperation())
                || DomainMigrateSvc.MigrateOperation.MDS_TO_SMC.equals(domainMigrateSvc.getMigrateTaskOperation())) {
            // when migrating between SMC and MDS, the administrator profiles are cleared
            CpmiSettings sicObj = (CpmiSettings) application.getCpmiSettings();
            if (sicObj != null) {
                // Settings are cleared only when the matching flag is on; a non-null settings
                // object with the flag off keeps its profile, and the set call writes the same
                // object back.
                if (application.isCpmi()) {
                    sicObj.setAdministratorProfile(null);
                    application.setCpmiSettings(sicObj);
                }
            }
            CpmiLeaSettings leaSettings = (CpmiLeaSettings) application.getLeaSettings();
            if (leaSettings != null) {
                if (application.isLea()) {
                    leaSettings.setAdministratorProfile(null);
                    application.setLeaSettings(leaSettings);
                }
            }
        } else if (!serverConfiguration.isMultiDomain()) {
            // Fetched again for every application; a null map aborts this object with
            // CpmGeneralException whose detail is messages[4] followed by the application name.
            Map administratorProfileMap = adminProfileRule.getAdministratorProfilesUidsMap(env);
            if (administratorProfileMap == null) {
                TdLog.error(messages[0]);
                throw new CpmGeneralException(messages[3], null, new StringBuilder(messages[4]).append(application.getName()).toString());
            }
            if (application.isCpmi()) {
                CpmiSettings sicObj = (CpmiSettings) application.getCpmiSettings();
                if (sicObj != null) {
                    // Only a profile with a mapping is replaced: a map {P1=N1} turns a CPMI
                    // profile P1 into N1 and leaves P2 unchanged. The value is cast to CPUUID, so
                    // a value of another type throws ClassCastException.
                    if (administratorProfileMap.get(sicObj.getAdministratorProfile()) != null) {
                        TdLog.info(messages[2], application.getName(), sicObj.getAdministratorProfile(), administratorProfileMap.get(sicObj.getAdministratorProfile()));
                        sicObj.setAdministratorProfile((CPUUID) administratorProfileMap.get(sicObj.getAdministratorProfile()));
                        application.setCpmiSettings(sicObj);
                    }
                }
            }
            // Handled independently of CPMI, so an application with both flags has both settings
            // remapped through the same map.
            if (application.isLea()) {
                CpmiLeaSettings leaSettings = (CpmiLeaSettings) application.getLeaSettings();
                if (leaSettings != null) {
                    if (administratorProfileMap.get(leaSettings.getAdministratorProfile()) != null) {
                        TdLog.info(messages[5], application.getName(), leaSettings.getAdministratorProfile(), administratorProfileMap.get(leaSettings.getAdministratorProfile()));
                        leaSettings.setAdministratorProfile((CPUUID) administratorProfileMap.get(leaSettings.getAdministratorProfile()));
                        application.setLeaSettings(leaSettings);
                    }
                }
            }
        }else {
            // Multi-domain servers outside an SMC/MDS migration keep their profiles; only the
            // class name, application name and object id are logged.
            TdLog.info(messages[1], this.getClass().getCanonicalName(), application.getName(), application.getObjId());
        }
        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Same class as appliesTo, so apply receives CpmiOpsecApplication instances directly, which
     * its cast depends on.
     */
    public Class target() {
        return this.appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiOpsecApplication.class;
    }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }

    private static char[] stringToChars(String str) {
        char[] chars = str.toCharArray();
        // Only a one-character input is pre-XORed with 47; with decodeString's index-0 key of 41
        // the combined key is 47 ^ 41 = 6.
        if (chars.length == 1) {
            chars[0] ^= 47;
        }
        return chars;
    }

    // XOR-decodes the obfuscated string constants with a repeating five-value key
    private static String decodeString(char[] chars) {
        for (int xOrKey, counter = 0; counter < chars.length; counter++) {
            // The five keys rotate by position, so index 5 reuses 41 and index 6 reuses 90.
            switch (counter % 5) {
                case 0:
                    xOrKey = 41;
                    break;
                case 1:
                    xOrKey = 90;
                    break;
                case 2:
                    xOrKey = 114;
                    break;
                case 3:
                    xOrKey = 53;
                    break;
                default:
                    xOrKey = 47;
            }
            chars[counter] = (char) (chars[counter] ^ xOrKey);
        }
        return new String(chars).intern();
    }

}
