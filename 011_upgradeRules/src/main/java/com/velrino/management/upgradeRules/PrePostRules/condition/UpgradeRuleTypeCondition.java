/*
 * Decides whether a rule applies to a class by checking whether the class is in a set of types
 * that a concrete subclass supplies. getParameter bundles that set with the class, and shouldApply
 * looks the class up in the set.
 */
package com.velrino.management.upgradeRules.PrePostRules.condition;

import com.velrino.management.upgrade.itf.UpgradeRuleCondition;

import java.util.Set;

public abstract class UpgradeRuleTypeCondition implements UpgradeRuleCondition<UpgradeTypeParameter> {

    @Override
    public boolean shouldApply(UpgradeTypeParameter upgradeTypeParameter) {

        // Class objects compare by identity, so only the exact class matches and a subclass of a
        // listed type does not.
        if (upgradeTypeParameter.getTypes().contains(upgradeTypeParameter.getUpgradeClass())){
            return true;
        }

        return false;
    }

    @Override
    public UpgradeTypeParameter getParameter(Class<?> aClass) {
        return new UpgradeTypeParameter(getUpgradeRuleConditionTypes(), aClass);
    }

    public abstract Set<Class<?>> getUpgradeRuleConditionTypes();
}
