package com.velrino.management.upgrade.base.itf;

import com.velrino.infrastructure.types.CPUUID;

/**
 * Server-wide record of the domain being migrated (imported or restored), read by the upgrade rules
 * and by the domain migrate service.
 */
public interface DomainMigrateSvcEx {

    /**
     * @return true while a domain is being imported (not restored)
     */
    boolean isDuringDomainImport();

    /**
     * @return true while a domain is being restored
     */
    boolean isDuringDomainRestore();

    /**
     * Same as {@link #isDuringDomainRestore()}.
     */
    default boolean isDomainDuringRestore() {
        return isDuringDomainRestore();
    }

    CPUUID getDomainDuringMigrate();

    void setDomainDuringMigrate(CPUUID domainId, boolean restore);

    void setDomainDuringImportToSMCBackup(boolean domainDuringImportToSMCBackup);

    /**
     * Clears the state of the finished migrate operation.
     */
    void finishMigrateDomainOperation();
}
