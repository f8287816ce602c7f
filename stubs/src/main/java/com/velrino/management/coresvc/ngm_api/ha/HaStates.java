/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.ngm_api.ha;

/** States of the high-availability peers. */
public final class HaStates {

    /** The outcome of a synchronization operation with a peer. */
    public enum SyncOpResult {
        SUCCESS,
        BUSY_ERROR
    }

    private HaStates() {
    }
}
