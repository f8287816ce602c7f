package com.velrino.management.upgrade.itf;

import com.velrino.management.upgrade.objects.UpgradeAssignGlobalDomainParameter;

/**
 * Import side of a global-domain assignment provider: replays an exported assignment of a global
 * domain to a local domain.
 */
public interface ImportGlobalDomainAssignmentSvc {

    boolean isRelevant(UpgradeAssignGlobalDomainParameter parameter);

    void doAssignDuringUpgrade(UpgradeAssignGlobalDomainParameter parameter);

    void doReassignDuringUpgrade(UpgradeAssignGlobalDomainParameter parameter);

    void doRemoveDuringUpgrade(UpgradeAssignGlobalDomainParameter parameter);
}
