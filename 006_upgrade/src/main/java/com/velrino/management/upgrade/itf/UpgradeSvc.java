package com.velrino.management.upgrade.itf;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ValidationException;

/**
 * Upgrade export service: pre-upgrade verification, whole-server export and domain exports
 * (for migration and for SMC backup). Arguments arrive as one JSON object; each call that starts
 * work returns the id of the task that the caller waits on.
 */
public interface UpgradeSvc {

    CPUUID exportDomain(String params) throws ValidationException;

    CPUUID exportDomainForSMCBackup(String params) throws ValidationException;

    CPUUID export(String params) throws ValidationException;

    CPUUID exportForSMCBackup(CPUUID domainId, CPUUID fromRevision, CPUUID toRevision, boolean lastRevision,
                              boolean fullExport, String outputFileName, String migrateArgs, boolean backup,
                              boolean allowVsx, CPUUID taskId, String targetVersion) throws ValidationException;

    String loginAsApplicationInToPublicSession(String params);

    void logout();

    CPUUID exportDb(String params);

    CPUUID verifyDb(String params);
}
