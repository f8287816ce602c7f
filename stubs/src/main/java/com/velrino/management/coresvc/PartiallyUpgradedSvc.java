/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;

import java.util.Set;

/** Completes objects that were imported only partly (they wait as partially upgraded objects) once their domains exist. */
public interface PartiallyUpgradedSvc {

    <T extends DleObject, P extends PartiallyUpgradedObjectCondition> T findObjectByPartiallyUpgradedObjectAndCondition(
            CPUUID domainUid, Class<T> objCls, P condition);

    void fixRelevantGlobalAssignmentsForDomain(CPUUID domainUid);

    void fixRelevantTrustedClientsForDomain(CPUUID domainUid);

    void fixPolicyTemplateObjectsForDomains(Set<CPUUID> domainsUids, Class<?> objCls);

    void fixPolicyTemplateObjectsForDomain(CPUUID domainUid, Class<?> objCls);
}
