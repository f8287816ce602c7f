package com.velrino.management.threat.upgrade_import;

import com.velrino.objects.anti_malware.dummy.CpmiArmadaNewProfile;
import com.velrino.objects.ips.ThreatIpsProtectionOverride;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The IPS related changes met while one revision of a domain is imported: changed profiles, changed and
 * deleted protection overrides and the change of the "manage IPS protection updates" setting.
 */
public class IpsDiffDataPerVersion {

    /**
     * The "manage IPS protection updates" setting of the threat blade assignment before and after the revision.
     */
    public static class IpsAgpParams {

        private final boolean prevManageIps;
        private final boolean currManageIps;

        public IpsAgpParams(boolean prevManageIps, boolean currManageIps) {
            this.prevManageIps = prevManageIps;
            this.currManageIps = currManageIps;
        }

        public boolean isPrevManageIps() {
            return prevManageIps;
        }

        public boolean isCurrManageIps() {
            return currManageIps;
        }
    }

    private final List<CpmiArmadaNewProfile> profilesChanged = new CopyOnWriteArrayList<CpmiArmadaNewProfile>();
    private final List<ThreatIpsProtectionOverride> overridesChanged = new CopyOnWriteArrayList<ThreatIpsProtectionOverride>();
    private final List<ThreatIpsProtectionOverride> deletedOverrides = new CopyOnWriteArrayList<ThreatIpsProtectionOverride>();
    private volatile IpsAgpParams ipsAgpParams;

    public void addProfile(CpmiArmadaNewProfile profile) {
        profilesChanged.add(profile);
    }

    public void addOverride(ThreatIpsProtectionOverride override) {
        overridesChanged.add(override);
    }

    public void addDeletedOverride(ThreatIpsProtectionOverride override) {
        deletedOverrides.add(override);
    }

    public void addDeletedOverrides(List<ThreatIpsProtectionOverride> overrides) {
        deletedOverrides.addAll(overrides);
    }

    /**
     * Forgets the changed and deleted overrides.
     */
    public void clearOverrides() {
        overridesChanged.clear();
        deletedOverrides.clear();
    }

    public void setManageIpsChange(boolean prevManageIps, boolean currManageIps) {
        ipsAgpParams = new IpsAgpParams(prevManageIps, currManageIps);
    }

    public List<CpmiArmadaNewProfile> getProfilesChanged() {
        return profilesChanged;
    }

    public List<ThreatIpsProtectionOverride> getOverridesChanged() {
        return overridesChanged;
    }

    public List<ThreatIpsProtectionOverride> getDeletedOverrides() {
        return deletedOverrides;
    }

    /**
     * @return the setting change, or null when the revision recorded none
     */
    public IpsAgpParams getIpsAgpParams() {
        return ipsAgpParams;
    }
}
