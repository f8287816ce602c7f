/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ha.HaOperationException;
import com.velrino.management.coresvc.ngm_api.ha.HaStates;

/** High availability of the management: the stand-in is a single, active server with no peers. */
public class MgmtHaSvc {

    public boolean isStandby(CPUUID domainId) {
        return false;
    }

    /** There is no peer to reach. */
    public HaStates.SyncOpResult getPeerConnectivityState(CPUUID peerId, CPUUID domainId) throws HaOperationException {
        throw new HaOperationException("the stand-in server has no high-availability peer " + peerId);
    }

    /** The in-memory audit log has no database sequence to fix. */
    public void fixAuditLogSequence(CPUUID domainId) {
    }
}
