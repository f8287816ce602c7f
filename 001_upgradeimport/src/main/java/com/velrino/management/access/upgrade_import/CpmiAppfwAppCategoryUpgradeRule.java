/*
 * Decides what happens to each application category object during upgrade. Outside the AppI
 * domain, every object gets UPGRADE unchanged. Inside it, the rule reads the domain's
 * AppiDomainUpgradeEnvironment and its existing apps list. When the upgrade comes from an AppI
 * version, the object's id is removed from that list and the object is upgraded. Otherwise a
 * listed id gets SKIP, and any other object is marked expired and still upgraded.
 */
package com.velrino.management.access.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgrade.objects.UpgradeEnvironmentForDomain;
import com.velrino.objects.appfw.dummy.CpmiAppfwAppCategory;

import java.util.List;

@Infrastructure
public class CpmiAppfwAppCategoryUpgradeRule implements UpgradeRule {

    private static final CPLogger logger = new CPLogger(CpmiAppfwAppCategoryUpgradeRule.class);

    @Override
    public UpgradeRuleAction apply(Object o, UpgradeEnvironment upgradeEnvironment) {

        if (!upgradeEnvironment.getCurrDomain().equals(ObjectsConstants.Domains.APPI_DOMAIN)) {
            return UpgradeRuleAction.UPGRADE;
        }

        UpgradeEnvironmentForDomain environmentForDomain = upgradeEnvironment.getUpgradeEnvironmentPerDomain().get(upgradeEnvironment.getCurrDomain());
        // The cast runs before the assertion, so an environment of some other type throws
        // ClassCastException here. A missing map entry gives null instead and trips the assertion.
        AppiDomainUpgradeEnvironment appiUpgradeEnvironment = (AppiDomainUpgradeEnvironment) environmentForDomain;
        CpAssert.cpassert(appiUpgradeEnvironment != null, messages[2] +
                (environmentForDomain == null ? messages[3] : environmentForDomain.getClass().getCanonicalName()));

        // Any object that is not a CpmiAppfwAppCategory fails this cast.
        CpmiAppfwAppCategory cpmiAppfwAppCategory = (CpmiAppfwAppCategory) o;
        CPUUID objId = cpmiAppfwAppCategory.getObjId();
        String name = cpmiAppfwAppCategory.getName();
        // A null name becomes an empty string, so the log lines print a name instead of null.
        name = name != null ? name : "";
        List<CPUUID> existingApps = appiUpgradeEnvironment.getExistingAppsList();
        // We can skip the validation if the version is AppI version
        if (appiUpgradeEnvironment.isUpgradeAppiVersion()) {
            TdLog.debug(logger, messages[0], name, objId);
            // List.remove(Object) drops the first entry equal to objId and does nothing if there
            // is none, so an unlisted id still upgrades.
            existingApps.remove(objId);
            return UpgradeRuleAction.UPGRADE;
        }
        // Membership uses CPUUID equality; a listed id returns SKIP before the expiry step, so
        // that object is left unflagged.
        if (existingApps.contains(objId)) {
            TdLog.debug(logger, messages[1], name, objId);
            return UpgradeRuleAction.SKIP;
        }

        // object is not in the existing apps list, mark it as expired
        TdLog.info(logger, messages[4], name, objId);
        // The flag is set on the object itself and UPGRADE is still returned, so the object is
        // upgraded with expired set.
        cpmiAppfwAppCategory.setExpired(true);
        return UpgradeRuleAction.UPGRADE;

    }

    @Override
    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiAppfwAppCategory.class;
    }
    /**
     * messages[2] and messages[3] form the assertion text and the other three are log texts, so
     * reordering entries changes what each call shows.
     */
    private static final String[] messages = new String[]{
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
    };

    // obfuscated string decoding
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x7b;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // Each char is XORed in place with one of five keys picked by index modulo 5; the result
        // is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
