/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

/** Revisions: the in-memory store keeps no old revisions, so there is nothing to purge. */
public class RevisionsSvc {

    public void checkAutomaticPurgeAndInitiate(boolean force, boolean withFiles) {
    }
}
