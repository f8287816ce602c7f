/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.mgmt_blade.objects;

/** State of the assignment of a global domain to a local one. */
public enum DomainAssignmentStatus {
    NOT_ASSIGNED,
    NOT_UP_TO_DATE,
    UP_TO_DATE
}
