/*
 * Gives CpmiDataType objects an upgrade rule that changes nothing: apply returns UPGRADE for every
 * object, whatever its content or the environment. The RunAfter annotation lists CpmiDlpCategory,
 * and target returns the same class as appliesTo.
 */
package com.velrino.management.upgradeRules;

import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.dlp_cpmiclasses.dummy.CpmiDataType;
import com.velrino.objects.dlp_cpmiclasses.dummy.CpmiDlpCategory;

@RunAfter(types = {CpmiDlpCategory.class})
@Infrastructure
public class UpgradeRuleForDataTypeOrder implements UpgradeRule<CpmiDataType> {

    @Override
    public UpgradeRuleAction apply(CpmiDataType scritpAction, UpgradeEnvironment env) {
        return UpgradeRuleAction.UPGRADE;
    }

    public Class target() {
        return appliesTo();
    }


    @Override
    public Class<?> appliesTo() {
        return CpmiDataType.class;
    }

}
