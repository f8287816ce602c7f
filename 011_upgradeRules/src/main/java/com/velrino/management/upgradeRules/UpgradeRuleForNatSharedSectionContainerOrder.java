/*
 * Upgrades every NatSharedSectionContainer unchanged; its @RunAfter annotation names
 * OrderedRulebase and CpmiObjectWithNatInt, which it is ordered after.
 */
package com.velrino.management.upgradeRules;

import com.velrino.management.access.objects.nat_rulebase.NatSharedSectionContainer;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.CpmiObjectWithNatInt;
import com.velrino.objects.rulebase.OrderedRulebase;

@RunAfter(types = {OrderedRulebase.class, CpmiObjectWithNatInt.class})
@Infrastructure
public class UpgradeRuleForNatSharedSectionContainerOrder implements UpgradeRule<NatSharedSectionContainer> {
    // No field is read or changed; every container gets UPGRADE.
    @Override
    public UpgradeRuleAction apply(NatSharedSectionContainer container, UpgradeEnvironment upgradeEnvironment) {
        return UpgradeRuleAction.UPGRADE;
    }

    @Override
    public Class<?> appliesTo() {
        return NatSharedSectionContainer.class;
    }

    // Returns the same class as appliesTo.
    public Class target() {
        return appliesTo();
    }

}
