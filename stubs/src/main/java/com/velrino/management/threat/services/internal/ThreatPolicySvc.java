/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.threat.services.internal;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.diff.DiffResult;

/**
 * Assigns the protection aggregators and Snort protections of a global domain to local domains. The stand-in computes no protection aggregators (derived data of the server), so each call has nothing
 * to change and is logged.
 */
public class ThreatPolicySvc {

    public void assignProtectionAggregators(boolean manageIps, CPUUID globalDomain, CPUUID localDomain) {
        TdLog.info("protection aggregators of {} assigned to {} (manage IPS: {})", globalDomain, localDomain, manageIps);
    }

    public void assignSnortProtections(boolean manageIps, CPUUID globalDomain, CPUUID localDomain) {
        TdLog.info("snort protections of {} assigned to {} (manage IPS: {})", globalDomain, localDomain, manageIps);
    }

    public void reassignProtectionAggregators(DiffResult globalDomainDiff, CPUUID globalDomain, CPUUID localDomain,
            boolean prevManageIps, boolean currManageIps) {
        TdLog.info("protection aggregators of {} reassigned to {} (manage IPS: {} -> {})", globalDomain, localDomain,
                prevManageIps, currManageIps);
    }

    public void reassignSnortProtections(boolean manageIps, CPUUID globalDomain, CPUUID localDomain) {
        TdLog.info("snort protections of {} reassigned to {} (manage IPS: {})", globalDomain, localDomain, manageIps);
    }

    public void updateAggregatorsOnRemoveAssign() {
        TdLog.info("protection aggregators: assignment removed");
    }

    public void removeAssignSnortProtections(CPUUID globalDomain) {
        TdLog.info("snort protections of {}: assignment removed", globalDomain);
    }
}
