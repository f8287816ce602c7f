/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects;

/** Flags of the default objects that the server loads during an upgrade. */
public final class UpgradeOperationsDefaultObjects {

    /** Passed to a loader that must not load its objects while the upgrade sets the server up. */
    public static final boolean DONT_LOAD_IN_UPGRADE_SETUP = true;

    private UpgradeOperationsDefaultObjects() {
    }
}
