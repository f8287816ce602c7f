/*
 * Upgrade rule for CpmiServiceAdvancedInt objects that accepts every object: apply returns UPGRADE
 * without reading the object or the environment. Its annotations mark it as infrastructure and
 * order it after the rules for CpmiProtocolInt.
 */
package com.velrino.management.access.upgrade_import;

import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.CpmiProtocolInt;
import com.velrino.objects.classes.CpmiServiceAdvancedInt;

@Infrastructure
@RunAfter(types = {CpmiProtocolInt.class})
public class CmpiServiceAdvancedUpgradeRule implements UpgradeRule{

    @Override
    public UpgradeRuleAction apply(Object obj, UpgradeEnvironment upgradeEnvironment) {
        return UpgradeRuleAction.UPGRADE;
    }

    // Reports the same class as appliesTo.
    @Override
    public Class target() {
        return appliesTo();
    }
    @Override
    public Class<?> appliesTo() {
        return CpmiServiceAdvancedInt.class;
    }
}
