/*
 * Carries a name-keyed map of servers, each entry an UpgradeMachineData holding a uid and an ip,
 * as one extra data object.
 */
package com.velrino.management.upgrade.objects;

import java.util.HashMap;

/**
 * The other servers of a multi-site environment, by name.
 */
public class MultiSiteEnvData implements ExtraDataObject {

    private HashMap<String, UpgradeMachineData> serverNameToDataMap = new HashMap<String, UpgradeMachineData>();

    public HashMap<String, UpgradeMachineData> getServerNameToDataMap() {
        return serverNameToDataMap;
    }

    /**
     * Replaces the whole map; passing null makes the getter return null.
     */
    public void setServerNameToDataMap(HashMap<String, UpgradeMachineData> serverNameToDataMap) {
        this.serverNameToDataMap = serverNameToDataMap;
    }
}
