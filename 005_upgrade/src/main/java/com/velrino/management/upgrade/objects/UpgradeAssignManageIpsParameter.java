package com.velrino.management.upgrade.objects;

/**
 * Global domain assignment parameter of the IPS management provider.
 */
public class UpgradeAssignManageIpsParameter extends UpgradeAssignGlobalDomainParameter {

    public UpgradeAssignManageIpsParameter() {
    }

    public UpgradeAssignManageIpsParameter(String globalDomainAssignmentProviderClassName) {
        super(globalDomainAssignmentProviderClassName);
    }
}
