/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.threat.services.internal;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.objects.ips.ThreatIpsProtectionOverride;

import java.util.List;

/**
 * Brings the protection aggregators up to date after IPS changes made by an upgrade. The stand-in computes no protection aggregators (derived data of the server), so each call has nothing
 * to change and is logged.
 */
public class ProtectionAggregatorsUpgradeSvc {

    public void updateAggregatorsOnCreateDomain(CPUUID domainId) {
        TdLog.info("protection aggregators: domain {} created", domainId);
    }

    public void updateAggregatorsPostIpsUpdate() {
        TdLog.info("protection aggregators: IPS package updated");
    }

    public void updateAggregatorsOnProfileChanges(CPUUID domainId, List<CPUUID> changedProfiles, List<CPUUID> deletedProfiles) {
        TdLog.info("protection aggregators: profiles of domain {} changed {} deleted {}", domainId, changedProfiles, deletedProfiles);
    }

    public void updateAggregatorsOnOverrideChanges(List<ThreatIpsProtectionOverride> updatedOverrides,
            List<ThreatIpsProtectionOverride> deletedOverrides) {
        TdLog.info("protection aggregators: {} overrides updated, {} deleted", size(updatedOverrides), size(deletedOverrides));
    }

    private static int size(List<?> list) {
        return list == null ? 0 : list.size();
    }
}
