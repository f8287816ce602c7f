/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.ngm_api;

/** Kind of a domain. */
public enum DomainType {
    SYSTEMDOMAIN,
    GLOBALDOMAIN,
    LOCALDOMAIN,
    DATADOMAIN
}
