/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.fixture_is.loaders;

/** Name of a set-up of initial objects that a fixture run loads. */
public enum InitialObjectsSetupName {
    DB_WORK
}
