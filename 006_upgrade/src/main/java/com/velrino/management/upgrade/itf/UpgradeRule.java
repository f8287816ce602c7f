package com.velrino.management.upgrade.itf;

import com.velrino.management.upgrade.objects.UpgradeEnvironment;

/**
 * An upgrade rule applied to every imported object of the class it applies to.
 *
 * @param <T> the type of the objects the rule receives
 */
public interface UpgradeRule<T> {

    /**
     * Changes (or inspects) one imported object and says whether it is kept.
     */
    UpgradeRuleAction apply(T input, UpgradeEnvironment environment);

    /**
     * The class of the objects this rule applies to.
     */
    Class<?> appliesTo();

    /**
     * The class the rule's ordering annotations refer to; by default the class it applies to.
     */
    default Class target() {
        return appliesTo();
    }
}
