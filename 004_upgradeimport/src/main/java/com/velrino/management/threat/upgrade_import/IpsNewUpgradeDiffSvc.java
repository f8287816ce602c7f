/*
 * Contract for a service that tracks IPS changes during an upgrade, kept per UpgradeEnvironment.
 * Callers record override, profile and threat blade assignment changes, plus deleted overrides,
 * through the add methods. They then query whether the version, profiles or overrides changed,
 * whether aggregators are affected, and which overrides were deleted or updated and which profiles
 * were deleted. clearOverrides resets the recorded overrides.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.anti_malware.dummy.CpmiArmadaNewProfile;
import com.velrino.objects.ips.ThreatIpsProtectionOverride;
import com.velrino.objects.threat_rulebase.ThreatBladeAssignment;

import java.util.List;

public interface IpsNewUpgradeDiffSvc {
    boolean isIpsVersionChanged(UpgradeEnvironment environment);

    boolean isIpsProfileChanged(UpgradeEnvironment environment);

    boolean isUpgradeRelevantForAggregators(UpgradeEnvironment environment);

    boolean isIpsOverrideChanged(UpgradeEnvironment environment);

    List<ThreatIpsProtectionOverride> getDeletedOverrides(UpgradeEnvironment environment);

    List<ThreatIpsProtectionOverride> getUpdatedOverrides(UpgradeEnvironment environment);

    List<CPUUID> getDeletedProfiles(UpgradeEnvironment environment);

    void addOverrideChange(ThreatIpsProtectionOverride override, UpgradeEnvironment environment);

    void addProfileChange(CpmiArmadaNewProfile profile, UpgradeEnvironment environment);

    void addDeletedOverrides(List<ThreatIpsProtectionOverride> overrides, UpgradeEnvironment environment);

    void clearOverrides(UpgradeEnvironment environment);

    void addThreatBladeAssignmentChange(ThreatBladeAssignment oldAssignment, ThreatBladeAssignment newAssignment, UpgradeEnvironment environment);

    /**
     * This is the only method not tied to an UpgradeEnvironment; it looks up parameters by a pair
     * of uids.
     */
    IpsDiffDataPerVersion.IpsAgpParams getIpsAgpParams(CPUUID firstUid, CPUUID secondUid);
}
