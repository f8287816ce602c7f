/*
 * Upgrades every Policy unchanged; its @RunAfter annotation names OrderedRulebase and
 * PolicyAssignment, which it is ordered after.
 */
package com.velrino.management.upgradeRules;

import com.velrino.blades_common.objects.PolicyAssignment;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.rulebase.OrderedRulebase;
import com.velrino.objects.rulebase.Policy;

@RunAfter(types = {OrderedRulebase.class, PolicyAssignment.class})
@Infrastructure
public class UpgradeRuleForPolicyOrder implements UpgradeRule<Policy> {
    // The policy is not read or changed, and the result is always UPGRADE.
    @Override
    public UpgradeRuleAction apply(Policy policy, UpgradeEnvironment upgradeEnvironment) {
        return UpgradeRuleAction.UPGRADE;
    }

    @Override
    public Class<?> appliesTo() {
        return Policy.class;
    }

    // Returns the same class as appliesTo.
    public Class target() {
        return appliesTo();
    }

}
