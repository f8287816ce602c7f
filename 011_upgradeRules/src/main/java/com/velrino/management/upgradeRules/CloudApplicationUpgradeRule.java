/*
 * Upgrade rule for CloudApplication objects that returns SKIP for every object during a
 * clone-domain migration. Otherwise, it acts only on the application whose name equals
 * messages[2], and only when neither CPUSE nor a domain restore is under way. For that application
 * it disables a CONNECTED status if cloud sharing is off in the environment, and it always assigns
 * a fresh on-prem unique id. The three services are injected through setters and must be set
 * before apply runs.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;
import com.velrino.management.upgrade.common.MigrateUtils;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.CloudApplication;

@Infrastructure
public class CloudApplicationUpgradeRule implements UpgradeRule {

    private MigrateUtils migrateUtils;
    private DomainMigrateSvcEx domainMigrateSvcEx;
    private DomainMigrateSvc domainMigrateSvc;

    private static final String[] messages = {
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    };


    @Override
    public UpgradeRuleAction apply(Object obj, UpgradeEnvironment environment) {
        // The cast happens before the clone check, so a non-CloudApplication input throws
        // ClassCastException even in clone runs.
        CloudApplication cloudApp = (CloudApplication) obj;

        // Clone-domain runs return SKIP before the name check or any change.
        if (domainMigrateSvc.isCloneDomain()) {
            return UpgradeRuleAction.SKIP;
        }

        // For objects that are not relevant, the method still returns UPGRADE, with no change to
        // status or id.
        if (isRuleRelevant(cloudApp.getName())) {

            boolean isCloudSharingEnabled = environment.isEnableCloudSharing();

            // Only a CONNECTED app with sharing off is disabled. If sharing is on, or the status
            // is anything other than CONNECTED, the else branch only logs the sharing flag.
            if (!isCloudSharingEnabled &&
                    CloudApplication.CloudAppStatus.CONNECTED.equals(cloudApp.getCloudAppStatus())) {
                 TdLog.info(messages[1], cloudApp.getName());
                cloudApp.setCloudAppStatus(CloudApplication.CloudAppStatus.DISABLED);
            } else {
                 TdLog.info(messages[0], isCloudSharingEnabled);
            }

            // Set new unique ID.
            cloudApp.setOnPremUniqueId(CPUUID.randomCPUUID());
        }

        return UpgradeRuleAction.UPGRADE;

    }

    // Only the expected app is handled, and not during CPUSE or domain restore
    private boolean isRuleRelevant(String appName) {
        // Calling equals on the constant means a null appName returns false instead of throwing.
        if (!messages[2].equals(appName)) {
            return false;
        }

        // Both flags are read before the test so the log below records both values.
        boolean isCpuse = migrateUtils.isCPUSE();
        boolean isDuringDomainRestore = domainMigrateSvcEx.isDuringDomainRestore();

        if (isCpuse || isDuringDomainRestore) {
             TdLog.info(messages[3]
                    , isCpuse, isDuringDomainRestore);
            return false;
        }

        return true;
    }

    public Class<?> target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CloudApplication.class;
    }

    /**
     * The setters inject services that apply and isRuleRelevant use without null checks.
     */
    public void setMigrateUtils(MigrateUtils migrateUtils) {
        this.migrateUtils = migrateUtils;
    }

    public void setDomainMigrateSvcEx(DomainMigrateSvcEx domainMigrateSvcEx) {
        this.domainMigrateSvcEx = domainMigrateSvcEx;
    }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }

        // Decoding helpers for the obfuscated string constants.
        private static char[] toXorChars(String s) {
            // Works on a fresh char array; only a one-character input is XORed here.
            char[] arr = s.toCharArray();

            if (arr.length == 1) {
                arr[0] = (char) (arr[0] ^ 0x1a);
            }

            return arr;
        }
        
        private static String unmaskString(char[] arr) {
            // XORs each char with a key chosen by index mod 5, so indices 0, 5 and 10 share a key;
            // the result is interned.
            int l = arr.length;
            for (int i = 0; i < l; i++) {
                switch (i % 5) {
                    case 0:
                        arr[i] = (char) (arr[i] ^ 0x1);
                        break;
                    case 1:
                        arr[i] = (char) (arr[i] ^ 98);
                        break;
                    case 2:
                        arr[i] = (char) (arr[i] ^ 0x1e);
                        break;
                    case 3:
                        arr[i] = (char) (arr[i] ^ 105);
                        break;
                    default:
                        arr[i] = (char) (arr[i] ^ 0x1a);
                }
            }
            return new String(arr).intern();
        }
         
}
