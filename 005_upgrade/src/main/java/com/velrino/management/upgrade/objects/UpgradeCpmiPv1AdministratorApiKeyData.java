/*
 * Holds a mutable map from administrator uid to api key string, starting empty. The getter returns
 * the live map, so callers add entries to it directly; putting the same uid twice keeps only the
 * last key.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;

import java.util.HashMap;
import java.util.Map;

/**
 * The api keys of the exported administrators, by administrator uid.
 */
public class UpgradeCpmiPv1AdministratorApiKeyData implements ExtraDataObject {

    private Map<CPUUID, String> cpmiPv1AdministratorToApiKey = new HashMap<CPUUID, String>();

    public Map<CPUUID, String> getCpmiPv1AdministratorToApiKey() {
        return cpmiPv1AdministratorToApiKey;
    }

    public void setCpmiPv1AdministratorToApiKey(Map<CPUUID, String> cpmiPv1AdministratorToApiKey) {
        this.cpmiPv1AdministratorToApiKey = cpmiPv1AdministratorToApiKey;
    }
}
