package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;

import java.util.HashMap;
import java.util.Map;

/**
 * State of the import of one domain: its folders in the export and in the current database, and
 * the environments of its revisions. Domain import providers extend it with their own state.
 */
public class UpgradeEnvironmentForDomain {

    /** Folder uid to folder name, as exported. */
    private Map<CPUUID, String> foldersMapFromExport;
    /** Folder name to folder uid, in the current database. */
    private Map<String, CPUUID> foldersMapInCurrDb;
    private Map<CPUUID, UpgradeEnvironmentForRevision> upgradeEnvironmentPerRevision = new HashMap<CPUUID, UpgradeEnvironmentForRevision>();

    public UpgradeEnvironmentForDomain(Map<CPUUID, String> foldersMapFromExport, Map<String, CPUUID> foldersMapInCurrDb) {
        this.foldersMapFromExport = foldersMapFromExport;
        this.foldersMapInCurrDb = foldersMapInCurrDb;
    }

    public Map<CPUUID, String> getFoldersMapFromExport() {
        return foldersMapFromExport;
    }

    public void setFoldersMapFromExport(Map<CPUUID, String> foldersMapFromExport) {
        this.foldersMapFromExport = foldersMapFromExport;
    }

    public Map<String, CPUUID> getFoldersMapInCurrDb() {
        return foldersMapInCurrDb;
    }

    public void setFoldersMapInCurrDb(Map<String, CPUUID> foldersMapInCurrDb) {
        this.foldersMapInCurrDb = foldersMapInCurrDb;
    }

    /**
     * Revision (work session) uid to its environment.
     */
    public Map<CPUUID, UpgradeEnvironmentForRevision> getUpgradeEnvironmentPerRevision() {
        return upgradeEnvironmentPerRevision;
    }

    public void setUpgradeEnvironmentPerRevision(Map<CPUUID, UpgradeEnvironmentForRevision> upgradeEnvironmentPerRevision) {
        this.upgradeEnvironmentPerRevision = upgradeEnvironmentPerRevision;
    }
}
