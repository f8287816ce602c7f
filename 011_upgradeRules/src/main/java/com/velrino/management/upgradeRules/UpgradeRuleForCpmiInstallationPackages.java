/*
 * Hands installation-package objects to the inherited system-domain upgrade handling by returning
 * CpmiInstallationPackagesInt from appliesTo, with no other change.
 */
package com.velrino.management.upgradeRules;

import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.objects.classes.CpmiInstallationPackagesInt;

@Infrastructure
public class UpgradeRuleForCpmiInstallationPackages extends UpgradeCpmiObjectsInSystemDomainMds {

    @Override
    public Class<?> appliesTo() {
        return CpmiInstallationPackagesInt.class;
    }
}
