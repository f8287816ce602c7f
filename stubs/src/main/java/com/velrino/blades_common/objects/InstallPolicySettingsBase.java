/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.blades_common.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Settings of a policy installation: its policy packages and how targets are chosen (by gateway:
 * the listed gateways).
 */
public class InstallPolicySettingsBase extends DleObject {

    private static final long serialVersionUID = 1L;

    /** How the targets of the installation are chosen. */
    public enum InstallationTargetsMode {
        BY_GATEWAY
    }

    private InstallationTargetsMode installationTargetsMode;
    private Set<CPUUID> gateways = new HashSet<CPUUID>();
    private Set<CPUUID> policyPackages = new HashSet<CPUUID>();

    public InstallationTargetsMode getInstallationTargetsMode() {
        return installationTargetsMode;
    }

    public void setInstallationTargetsMode(InstallationTargetsMode installationTargetsMode) {
        this.installationTargetsMode = installationTargetsMode;
    }

    public Set<CPUUID> getGateways() {
        return gateways;
    }

    public void setGateways(Set<CPUUID> gateways) {
        this.gateways = gateways;
    }

    public Set<CPUUID> getPolicyPackages() {
        return policyPackages;
    }

    public void setPolicyPackages(Set<CPUUID> policyPackages) {
        this.policyPackages = policyPackages;
    }
}
