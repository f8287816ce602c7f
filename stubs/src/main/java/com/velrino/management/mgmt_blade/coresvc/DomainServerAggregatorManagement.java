/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.mgmt_blade.coresvc;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.mgmt_blade.objects.DomainServer;

import java.util.ArrayList;
import java.util.List;

/** The servers of the domains, across the MDS machines. */
public class DomainServerAggregatorManagement {

    private DomainManagementSvc domainManagementSvc;

    public void setDomainManagementSvc(DomainManagementSvc domainManagementSvc) {
        this.domainManagementSvc = domainManagementSvc;
    }

    /** The MDS machines on which the domain has an active server. */
    public List<CPUUID> getActiveMDSsForDomain(CPUUID domainId) {
        List<CPUUID> result = new ArrayList<>();
        for (DomainServer server : domainManagementSvc.getDomainServersForDomain(domainId)) {
            if (server.isActive()) {
                result.add(server.getMds());
            }
        }
        return result;
    }
}
