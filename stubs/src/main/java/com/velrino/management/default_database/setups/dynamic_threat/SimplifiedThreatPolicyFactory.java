/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.default_database.setups.dynamic_threat;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.object_store.ObjectStoreSessionImpl;
import com.velrino.objects.threat_prevention.SimplifiedThreatPolicy;

/** Makes the simplified threat policy of a policy package and keeps it in the current domain. */
public class SimplifiedThreatPolicyFactory {

    private ObjectStoreSessionImpl objectStoreSession;

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public SimplifiedThreatPolicy createSimplifiedThreatPolicy(String policyPackageName) {
        SimplifiedThreatPolicy policy = new SimplifiedThreatPolicy();
        policy.setObjId(CPUUID.randomCPUUID());
        policy.setDomainId(objectStoreSession.getCurrentDomain());
        policy.setName(policyPackageName);
        objectStoreSession.add(policy);
        return policy;
    }
}
