package com.velrino.management.upgrade;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.upgrade.objects.JsonObject;

import java.util.List;

/**
 * Keeps, per domain during an import, the default objects of the new version and the real objects
 * that stand for them, and merges the two.
 */
public interface UpgradeDefaultDatabaseManager {

    /**
     * @return the default object {@code defaultUid} of the domain, or null
     */
    DleObject getDefaultObjectDuringUpgrade(CPUUID defaultUid, CPUUID domainUid);

    /**
     * @return the uid of the real object that stands for the default object {@code defaultUid}, else
     *         {@code defaultUid} itself (kept to be resolved later)
     */
    CPUUID getRealUidDuringUpgrade(CPUUID defaultUid, CPUUID domainUid);

    void addDefaultObjects(List<DleObject> defaultObjs, CPUUID domainUid);

    /**
     * Replaces the default uids that were left unresolved in the domain by the real ones.
     */
    void replaceUidOfDefaultObjects(CPUUID treeDomainUid);

    /**
     * Points the links that still refer to default objects of the domain at the real ones.
     */
    void replaceDefaultObjectsLinks(CPUUID treeDomainUid);

    /**
     * Merges an imported object with the default object it stands for.
     */
    void merge(JsonObject jsonObject);

    /**
     * Creates in the domain the default objects of the new version that the import did not bring.
     */
    void addNewDefaultObjectsToDomain(CPUUID treeDomainUid, List<CPUUID> defaultsIgnored);
}
