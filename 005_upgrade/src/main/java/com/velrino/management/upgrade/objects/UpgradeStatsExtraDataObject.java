/*
 * Wraps a string-keyed map of UpgradeStatsData so it can be passed as an ExtraDataObject. The map
 * is stored and returned as given, not copied, and stays null after the no-argument constructor
 * until it is set.
 */
package com.velrino.management.upgrade.objects;

import java.util.HashMap;

/**
 * The imported upgrade statistics, by domain.
 */
public class UpgradeStatsExtraDataObject implements ExtraDataObject {

    private HashMap<String, UpgradeStatsData> upgradeStatsDataHashMap;

    public UpgradeStatsExtraDataObject() {
    }

    public UpgradeStatsExtraDataObject(HashMap<String, UpgradeStatsData> upgradeStatsDataHashMap) {
        this.upgradeStatsDataHashMap = upgradeStatsDataHashMap;
    }

    public HashMap<String, UpgradeStatsData> getUpgradeStatsDataHashMap() {
        return upgradeStatsDataHashMap;
    }

    public void setUpgradeStatsDataHashMap(HashMap<String, UpgradeStatsData> upgradeStatsDataHashMap) {
        this.upgradeStatsDataHashMap = upgradeStatsDataHashMap;
    }
}
