/*
 * Hands license objects to the inherited system-domain upgrade handling by returning
 * CpmiCpLicenseInt from appliesTo.
 */
package com.velrino.management.upgradeRules;

import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.objects.classes.CpmiCpLicenseInt;

@Infrastructure
public class UpgradeRuleForCpmiCpLicense extends UpgradeCpmiObjectsInSystemDomainMds {

    @Override
    public Class<?> appliesTo() {
        return CpmiCpLicenseInt.class;
    }
}
