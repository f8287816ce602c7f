/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dleserver.coresvc.internal;

/** Domain presets of partial global assignments: the stand-in keeps no preset records apart from the store. */
public class PartialAssignmentDomainsMgrSvcImpl {

    public void updateDomainsPresetRecordsToDB() {
    }
}
