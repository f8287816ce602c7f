package com.velrino.management.upgrade.itf;

/**
 * A pre-type rule whose {@code RunPre} is marked {@code condition = true} decides by itself, through
 * this interface, whether it applies to a class.
 */
public interface UpgradeRuleCondition<P extends UpgradeParameter> {

    boolean shouldApply(P parameter);

    P getParameter(Class<?> type);
}
