/*
 * Registers CpmiGroupDataType as an infrastructure upgrade rule that lets every object of that
 * type upgrade unchanged.
 */
package com.velrino.management.upgradeRules;

import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.dlp_cpmiclasses.dummy.CpmiCompoundDataType;
import com.velrino.objects.dlp_cpmiclasses.dummy.CpmiGroupDataType;
import com.velrino.objects.dlp_cpmiclasses.dummy.CpmiPatternDataType;
import com.velrino.objects.dlp_cpmiclasses.dummy.CpmiWeightedWordsDataType;

/**
 * Objects of this type are handled only after the three data types listed here.
 */
@RunAfter(types={CpmiPatternDataType.class,CpmiCompoundDataType.class,CpmiWeightedWordsDataType.class})
@Infrastructure
public class CpmiGroupDataTypeUpgradeRule implements UpgradeRule{
    // Returns UPGRADE for every object, whatever its content or environment.
    public UpgradeRuleAction apply(Object o, UpgradeEnvironment upgradeEnvironment) {
        return UpgradeRuleAction.UPGRADE;
    }

    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiGroupDataType.class;
    }
}
