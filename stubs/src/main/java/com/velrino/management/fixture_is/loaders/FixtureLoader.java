/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.fixture_is.loaders;

/** Creates initial data when a fixture run reaches it. */
public interface FixtureLoader {

    void load();
}
