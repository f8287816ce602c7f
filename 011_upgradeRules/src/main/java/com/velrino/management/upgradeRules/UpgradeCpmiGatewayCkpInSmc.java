/*
 * Upgrade rule for CpmiGatewayCkp objects that does no work of its own. It hands each object to
 * the injected UpgradeManagementObjectInSmc and returns whatever action that helper chooses. The
 * setter must have run before apply.
 */
package com.velrino.management.upgradeRules;

import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.dummy.CpmiGatewayCkp;

@Infrastructure
public class UpgradeCpmiGatewayCkpInSmc implements UpgradeRule {

    private UpgradeManagementObjectInSmc upgradeManagementObject;

    /**
     * Nothing in this class calls the setter, yet it is the only place the delegate gets assigned.
     */
    @SuppressWarnings("unused")
    public void setUpgradeManagementObjectInSmc(UpgradeManagementObjectInSmc upgrade) {
        this.upgradeManagementObject = upgrade;
    }

    public UpgradeRuleAction apply(Object objectToBeModified, UpgradeEnvironment upgradeEnvironment) {
        // If the delegate was never set, this call throws NullPointerException.
        return upgradeManagementObject.apply(objectToBeModified, upgradeEnvironment);
    }

    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiGatewayCkp.class;
    }

}
