package com.velrino.management.threat.upgrade_common;

import com.velrino.infrastructure.types.CPUUID;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps, for the import, which default IPS objects of this version stand for which objects of the
 * source: the references to each default object are pointed at its source object.
 */
public class IpsDefaultObjectsUtil {

    private final Map<CPUUID, CPUUID> defaultIpsObjectIdsToSourceObjId = new ConcurrentHashMap<CPUUID, CPUUID>();

    /**
     * @return default IPS object id -> id of the source object that replaces it (the live map)
     */
    public Map<CPUUID, CPUUID> getDefaultIpsObjectIdsToSourceObjIdMap() {
        return defaultIpsObjectIdsToSourceObjId;
    }
}
