package com.velrino.management.upgrade.itf;

import com.velrino.management.upgrade.objects.UpgradeEnvironment;

/**
 * An upgrade rule run once at a phase of the import (before or after the upgrade, a domain,
 * a revision or a type), as its {@code RunPre}/{@code RunPost} annotation says.
 */
public interface UpgradeRulePrePost {

    UpgradeRuleAction apply(UpgradeEnvironment environment);
}
