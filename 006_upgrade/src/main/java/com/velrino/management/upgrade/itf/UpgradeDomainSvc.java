package com.velrino.management.upgrade.itf;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectDeletionException;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.mgmt_blade.objects.DomainServer;

import java.io.IOException;

/**
 * Creates the imported domains on this server and keeps the import providers of the special domains.
 */
public interface UpgradeDomainSvc {

    /**
     * Creates (or re-creates) an imported domain and its domain server.
     *
     * @return the domain server of the domain, or null when it has none
     */
    DomainServer createDomain(DomainBase domain, CPUUID systemId, boolean recreateDomain, boolean recreateDomainCmaInfo,
                              boolean isLastObject, boolean forceCma)
            throws IOException, InterruptedException, ValidationException, ObjectNotFoundException,
            ActionCannotBeExecutedException, EntityLockException, ObjectDeletionException;

    /**
     * Registers the import provider of the domain {@code providerId}.
     */
    void registerImportDomainProvider(CPUUID providerId, ImportDomainProvider provider);

    /**
     * @return the import provider registered for the domain {@code providerId}, or null
     */
    ImportDomainProvider getImportDomainProvider(CPUUID providerId);
}
