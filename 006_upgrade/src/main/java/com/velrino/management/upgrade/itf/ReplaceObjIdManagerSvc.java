package com.velrino.management.upgrade.itf;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.objects.JsonObject;

import java.util.List;

/**
 * Keeps, per domain, which object ids of a backup replace the ids of the current configuration, and
 * applies that replacement to the imported objects.
 */
public interface ReplaceObjIdManagerSvc {

    void addObjIdToReplace(CPUUID domainId, CPUUID backupObjId);

    void addObjIdsToReplace(CPUUID domainId, List<CPUUID> backupObjIds);

    void addObjIdToReplace(CPUUID domainId, CPUUID backupObjId, CPUUID configObjId);

    void replaceObjIdsInObjects(CPUUID domainId, List<JsonObject> jsonObjects);

    void replaceObjIdsInObject(CPUUID domainId, JsonObject jsonObject);

    /**
     * @return the id that replaces {@code backupObjId} in the domain, or null
     */
    CPUUID getReplacedObjId(CPUUID domainId, CPUUID backupObjId);

    /**
     * @return the backup id that {@code configObjId} replaced in the domain, or null
     */
    CPUUID getOriginalObjId(CPUUID domainId, CPUUID configObjId);

    boolean isObjIdReplaced(CPUUID domainId, CPUUID backupObjId);

    /**
     * Writes the replacements made to the log file {@code logFileName}.
     */
    void printObjIdsReplacementToLog(String logFileName);
}
