/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.fixture_is.loaders;

import java.util.List;

/** Runs the loaders of its work plans for the set-ups asked for. */
public interface FixtureManager {

    void addWorkPlan(BaseFixtureWorkPlan workPlan);

    void run(List<InitialObjectsSetupName> setups);
}
