package com.velrino.management.upgrade.itf;

import com.velrino.management.upgrade.objects.GlobalDomainAssignmentExtraDataInput;
import com.velrino.management.upgrade.objects.UpgradeAssignGlobalDomainParameter;

/**
 * Export side of a global-domain assignment provider: says what its assignment of a global domain
 * to a local domain needs at import. Every such bean is asked at each exported assignment.
 */
public interface ExportGlobalDomainAssignmentSvc {

    UpgradeAssignGlobalDomainParameter getUpgradeAssignGlobalDomainParameter(GlobalDomainAssignmentExtraDataInput input);

    /**
     * Canonical name of the import provider class that replays the parameter.
     */
    String getGlobalDomainAssignmentProviderClass();
}
