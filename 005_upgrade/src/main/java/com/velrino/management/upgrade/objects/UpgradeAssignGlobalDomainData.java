/*
 * Maps each global domain assignment provider to the one parameter object it imports.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.management.upgrade.itf.ImportGlobalDomainAssignmentSvc;

import java.util.Map;

/**
 * The imported global domain assignment parameters, by the provider that imports each.
 */
public class UpgradeAssignGlobalDomainData implements ExtraDataObject {

    /**
     * Has no initial map, so getParameters returns null until setParameters is called.
     */
    private Map<ImportGlobalDomainAssignmentSvc, UpgradeAssignGlobalDomainParameter> parameters;

    public Map<ImportGlobalDomainAssignmentSvc, UpgradeAssignGlobalDomainParameter> getParameters() {
        return parameters;
    }

    public void setParameters(Map<ImportGlobalDomainAssignmentSvc, UpgradeAssignGlobalDomainParameter> parameters) {
        this.parameters = parameters;
    }
}
