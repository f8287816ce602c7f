/*
 * Carries a single UpgradeStatsData as an ExtraDataInputObject. The held object is stored and
 * returned as given, not copied, and is null after the no-argument constructor until it is set.
 */
package com.velrino.management.upgrade.objects;

/**
 * The upgrade statistics to export.
 */
public class UpgradeStatsInputData implements ExtraDataInputObject {

    private UpgradeStatsData upgradeStatsData;

    public UpgradeStatsInputData() {
    }

    public UpgradeStatsInputData(UpgradeStatsData upgradeStatsData) {
        this.upgradeStatsData = upgradeStatsData;
    }

    public UpgradeStatsData getUpgradeStatsData() {
        return upgradeStatsData;
    }

    public void setUpgradeStatsData(UpgradeStatsData upgradeStatsData) {
        this.upgradeStatsData = upgradeStatsData;
    }
}
