/*
 * An ordering-only rule: every CpmiVsNetobj is upgraded unchanged. The RunAfter annotation places
 * these objects after CpmiVsxNetobj and CpmiVsxSlotObj.
 */
package com.velrino.management.upgradeRules;

import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.dummy.CpmiVsNetobj;
import com.velrino.objects.classes.dummy.CpmiVsxNetobj;
import com.velrino.objects.vsx_classes.dummy.CpmiVsxSlotObj;

@RunAfter(types = {
        CpmiVsxNetobj.class,
        CpmiVsxSlotObj.class
})
@Infrastructure
public class UpgradeRuleForVsNetobjOrder implements UpgradeRule<CpmiVsNetobj> {

    // No change is made to netobj.
    @Override
    public UpgradeRuleAction apply(CpmiVsNetobj netobj, UpgradeEnvironment environment) {
        return UpgradeRuleAction.UPGRADE;
    }

    // Delegates so both type hooks return the same class.
    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiVsNetobj.class;
    }
}
