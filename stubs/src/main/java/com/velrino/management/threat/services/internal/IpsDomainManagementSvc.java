/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.threat.services.internal;

import com.velrino.infrastructure.types.CPUUID;

/**
 * Finds the work sessions of the IPS domain by the version of the IPS package they hold. The stand-in
 * keeps no IPS package database, so no work session holds any version: the lookups find none (null).
 */
public class IpsDomainManagementSvc {

    /** The work session holding exactly that package version; null when there is none. */
    public CPUUID GetWorkSessionByPackageVersion(int packageVersion, boolean committedOnly) {
        return null;
    }

    /** The work session holding that package version or the next one above it; null when there is none. */
    public CPUUID getExactOrNextWorkSessionByPackageVersion(int packageVersion, boolean committedOnly) {
        return null;
    }
}
