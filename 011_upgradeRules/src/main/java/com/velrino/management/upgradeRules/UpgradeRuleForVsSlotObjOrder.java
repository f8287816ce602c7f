/*
 * An ordering-only rule: every CpmiVsSlotObj is upgraded unchanged. Because it runs after
 * CpmiVsNetobj, this sequence follows on from the CpmiVsNetobj rule.
 */
package com.velrino.management.upgradeRules;

import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.dummy.CpmiVsNetobj;
import com.velrino.objects.vsx_classes.dummy.CpmiVsSlotObj;

@RunAfter(types = {
        CpmiVsNetobj.class
})
@Infrastructure
public class UpgradeRuleForVsSlotObjOrder implements UpgradeRule<CpmiVsSlotObj> {

    // Returns UPGRADE whatever the slot object holds.
    @Override
    public UpgradeRuleAction apply(CpmiVsSlotObj obj, UpgradeEnvironment environment) {
        return UpgradeRuleAction.UPGRADE;
    }

    // Delegates so both type hooks return the same class.
    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiVsSlotObj.class;
    }
}
