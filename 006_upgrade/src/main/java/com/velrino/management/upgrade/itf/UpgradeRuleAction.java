package com.velrino.management.upgrade.itf;

/**
 * What an upgrade rule decided for its input: keep (upgrade) it or skip it.
 */
public enum UpgradeRuleAction {
    UPGRADE,
    SKIP
}
