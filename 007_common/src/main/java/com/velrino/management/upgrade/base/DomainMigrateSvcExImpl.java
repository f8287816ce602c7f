/*
 * Holds one server-wide record of a domain migration in volatile fields, so a value written on one
 * thread is seen by the others. A non-null domain id means a migration is under way, and the
 * restoring flag picks which query answers true: isDuringDomainImport when it is false,
 * isDuringDomainRestore when it is true, never both at once.
 */
package com.velrino.management.upgrade.base;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;

/**
 * Server-wide record of the domain being migrated: which domain, whether it is restored rather
 * than imported, and whether it goes into an SMC backup.
 */
public class DomainMigrateSvcExImpl implements DomainMigrateSvcEx {

    private volatile CPUUID domainDuringMigrate;
    private volatile boolean restoring;
    private volatile boolean domainDuringImportToSMCBackup;

    @Override
    public boolean isDuringDomainImport() {
        return domainDuringMigrate != null && !restoring;
    }

    @Override
    public boolean isDuringDomainRestore() {
        return domainDuringMigrate != null && restoring;
    }

    @Override
    public CPUUID getDomainDuringMigrate() {
        return domainDuringMigrate;
    }

    @Override
    public void setDomainDuringMigrate(CPUUID domainId, boolean restore) {
        // Only one migration is recorded at a time: a later call replaces both the domain and the
        // flag.
        this.domainDuringMigrate = domainId;
        this.restoring = restore;
    }

    @Override
    public void setDomainDuringImportToSMCBackup(boolean domainDuringImportToSMCBackup) {
        this.domainDuringImportToSMCBackup = domainDuringImportToSMCBackup;
    }

    @Override
    public void finishMigrateDomainOperation() {
        // Both fields are cleared, so neither query reports a migration afterwards.
        this.restoring = false;
        this.domainDuringMigrate = null;
    }
}
