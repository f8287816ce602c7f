package com.velrino.management.upgrade.itf;

import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.util.concurrent.Callable;

/**
 * An upgrade rule whose work runs in the background, before each revision is imported.
 */
public interface AsyncUpgradeRule {

    /**
     * Returns the work to run for the given environment.
     */
    Callable<UpgradeRuleAction> createTask(UpgradeEnvironment environment);
}
