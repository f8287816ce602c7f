/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.fixture_is.loaders;

/** Phase of a fixture run in which a loader runs. */
public enum LoadingPhase {
    OBJECTS
}
