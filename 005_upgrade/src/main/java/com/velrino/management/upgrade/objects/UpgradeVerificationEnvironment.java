/*
 * Gathers the inputs of the pre-upgrade verifications in one mutable bean: the target version,
 * migrate arguments, archive path, flags, requested machine ip changes, the primary server's ip
 * and name, and the list of active domains. The domain list is never null, because it starts empty
 * and its setter turns null into an empty list. Three getters give views of that list: the live
 * list, a filtered copy without the built-in domains, and a quoted, comma-joined string.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.objects_constants.ObjectsConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What the pre-upgrade verifications read: the run's arguments, the active domains and the
 * primary server.
 */
public class UpgradeVerificationEnvironment {

    /** The built-in domains, left out by getActiveCmas(true). */
    private static final List<CPUUID> BUILT_IN_DOMAINS = Arrays.asList(
            ObjectsConstants.Domains.CHECK_POINT_DATA_DOMAIN,
            ObjectsConstants.Domains.SYSTEM_DOMAIN,
            ObjectsConstants.Domains.IPS_DOMAIN,
            ObjectsConstants.Domains.APPI_DOMAIN,
            ObjectsConstants.Domains.LOG_DOMAIN,
            ObjectsConstants.Domains.GLOBAL_DOMAIN);

    private List<CPUUID> activeCmas = new ArrayList<CPUUID>();
    private String targetVersion;
    private String migrateArgs;
    private String tarGzPath;
    private boolean smart1Cloud;
    private boolean apiUpgrade;
    private ChangeMachinesIpRequest changeIps;
    private String primaryIp;
    private String primaryName;
    private boolean primaryChangedIp;

    /**
     * The domains active on this machine.
     */
    public List<CPUUID> getActiveCmas() {
        return activeCmas;
    }

    /**
     * The domains active on this machine, without the built-in domains if asked.
     */
    public List<CPUUID> getActiveCmas(boolean withoutBuiltInDomains) {
        // With false, the live stored list is returned, so any change the caller makes to it
        // alters this environment.
        if (!withoutBuiltInDomains) {
            return activeCmas;
        }
        // Copies first so that removeAll leaves the stored list intact. Removal matches by CPUUID
        // equality and drops every occurrence of each built-in domain.
        List<CPUUID> result = new ArrayList<CPUUID>(activeCmas);
        result.removeAll(BUILT_IN_DOMAINS);
        return result;
    }

    /**
     * The active domains as a list of quoted uids for a query ('uid1','uid2'); empty if there
     * are none.
     */
    public String getActiveCmasAsString() {
        // Two domains a and b give 'a','b', because a comma goes before every uid except the
        // first. Each uid is written through its toString.
        StringBuilder sb = new StringBuilder();
        for (CPUUID cma : activeCmas) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append('\'').append(cma).append('\'');
        }
        return sb.toString();
    }

    public void setActiveCmas(List<CPUUID> activeCmas) {
        // Null becomes an empty list, which keeps the getters above free of null checks. A
        // non-null list is stored as given, not copied.
        this.activeCmas = activeCmas != null ? activeCmas : new ArrayList<CPUUID>();
    }

    /**
     * The requested machine ip changes; empty if none were given.
     */
    public List<ChangeMachineIp> getChangeMachineIpList() {
        // Covers both a missing request and a request whose list is null.
        if (changeIps == null || changeIps.getChangeMachineIpList() == null) {
            // The returned empty list is immutable, so callers must not add to it.
            return Collections.emptyList();
        }
        // Returns the request's own list rather than a copy, so changes to it reach the request.
        return changeIps.getChangeMachineIpList();
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public void setTargetVersion(String targetVersion) {
        this.targetVersion = targetVersion;
    }

    public String getMigrateArgs() {
        return migrateArgs;
    }

    public void setMigrateArgs(String migrateArgs) {
        this.migrateArgs = migrateArgs;
    }

    public String getTarGzPath() {
        return tarGzPath;
    }

    public void setTarGzPath(String tarGzPath) {
        this.tarGzPath = tarGzPath;
    }

    public boolean isSmart1Cloud() {
        return smart1Cloud;
    }

    public void setSmart1Cloud(boolean smart1Cloud) {
        this.smart1Cloud = smart1Cloud;
    }

    public boolean isApiUpgrade() {
        return apiUpgrade;
    }

    public void setApiUpgrade(boolean apiUpgrade) {
        this.apiUpgrade = apiUpgrade;
    }

    public ChangeMachinesIpRequest getChangeIps() {
        return changeIps;
    }

    public void setChangeIps(ChangeMachinesIpRequest changeIps) {
        this.changeIps = changeIps;
    }

    public String getPrimaryIp() {
        return primaryIp;
    }

    public void setPrimaryIp(String primaryIp) {
        this.primaryIp = primaryIp;
    }

    public String getPrimaryName() {
        return primaryName;
    }

    public void setPrimaryName(String primaryName) {
        this.primaryName = primaryName;
    }

    public boolean isPrimaryChangedIp() {
        return primaryChangedIp;
    }

    public void setPrimaryChangedIp(boolean primaryChangedIp) {
        this.primaryChangedIp = primaryChangedIp;
    }
}
