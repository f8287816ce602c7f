/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ngm_api.DomainNotFoundException;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.mgmt_blade.coresvc.DomainManagementSvc;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.objects_constants.ObjectsConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Domain questions of the server's core, answered through {@link DomainManagementSvc}. */
public class DomainManagementIsSvc {

    private DomainManagementSvc domainManagementSvc;

    public void setDomainManagementSvc(DomainManagementSvc domainManagementSvc) {
        this.domainManagementSvc = domainManagementSvc;
    }

    public DomainType getDomainTypeById(CPUUID domainId) throws DomainNotFoundException {
        return domainManagementSvc.getDomainById(domainId).getDomainType();
    }

    /** The server's own domains that are not local domains. */
    public List<CPUUID> getDefaultNonLocalDomains() {
        List<CPUUID> ids = new ArrayList<>();
        for (CPUUID id : DomainManagementSvc.defaultDomains()) {
            if (!ObjectsConstants.Domains.SMC_USER_DOMAIN.equals(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The ids of the domains of these types; with {@code activeOnly}, of those with an active server (or none at all). */
    public List<CPUUID> getDomainsIdsByType(List<DomainType> types, boolean activeOnly) {
        List<CPUUID> ids = new ArrayList<>();
        for (DomainBase domain : domainManagementSvc.getAllDomains()) {
            if (types.contains(domain.getDomainType())
                    && (!activeOnly || domainManagementSvc.getDomainServersForDomain(domain.getObjId()).isEmpty()
                            || domainManagementSvc.getActiveMdsForDomain(domain.getObjId()) != null)) {
                ids.add(domain.getObjId());
            }
        }
        return ids;
    }

    /** The ids of the domains of these types that have no servers or are active on this machine. */
    public List<CPUUID> getDomainsIdsByTypeOnCurrentMDS(List<DomainType> types) {
        Set<CPUUID> active = domainManagementSvc.getActiveDomainsOnCurrentMachine(false);
        List<CPUUID> ids = new ArrayList<>();
        for (CPUUID id : getDomainsIdsByType(types, false)) {
            if (active.contains(id) || domainManagementSvc.getDomainServersForDomain(id).isEmpty()) {
                ids.add(id);
            }
        }
        return ids;
    }
}
