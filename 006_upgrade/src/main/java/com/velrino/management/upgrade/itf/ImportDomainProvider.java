package com.velrino.management.upgrade.itf;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgrade.objects.UpgradeEnvironmentForDomain;

/**
 * Import provider of a special domain (registered with {@link UpgradeDomainSvc} by domain id): gives the
 * domain its own upgrade environment and decides which of its work sessions are imported.
 */
public interface ImportDomainProvider {

    /**
     * Registers the provider; called once when the bean is created.
     */
    void init();

    UpgradeEnvironmentForDomain createUpgradeEnvironmentForDomain(UpgradeEnvironmentForDomain upgradeEnvironment);

    boolean shouldImportWorkSession(CPUUID domainId, CPUUID workSessionId, UpgradeEnvironment environment);
}
