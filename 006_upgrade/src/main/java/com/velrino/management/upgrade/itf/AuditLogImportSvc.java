package com.velrino.management.upgrade.itf;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.NewUpgradeManager;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Replays, revision by revision, the audit logs exported with the database through the
 * {@link AuditLogRule} beans.
 */
public interface AuditLogImportSvc {

    /**
     * Reads the audit logs of the revision unpacked in {@code inTmpDir} and keeps the relevant ones.
     */
    void handleAuditLogForSingleRevisionStart(File inTmpDir, UpgradeEnvironment upgradeEnvironment);

    /**
     * Remembers the object if a relevant audit log of the current revision needs it.
     */
    boolean checkObjectIsRelevant(DleObject object);

    /**
     * Applies the relevant audit logs of the current revision.
     */
    void handleAuditLogForSingleRevisionEnd();

    void setNewUpgradeManager(NewUpgradeManager newUpgradeManager);

    Set<CPUUID> getDeletedObjects();

    List<CPUUID> getDeletedObjectsByClass(Class clazz);

    List<CPUUID> getNewObjectsByClass(Class clazz);

    List<AbstractConfigChangeAuditLog> getAuditLogsByClass(Class clazz);
}
