/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.fixture_is;

import com.velrino.management.fixture_is.loaders.BaseFixtureWorkPlan;
import com.velrino.management.fixture_is.loaders.FixtureLoader;
import com.velrino.management.fixture_is.loaders.FixtureManager;
import com.velrino.management.fixture_is.loaders.InitialObjectsSetupName;
import com.velrino.management.fixture_is.loaders.LoadingPhase;

import java.util.ArrayList;
import java.util.List;

/** Runs, phase after phase, the loaders of every work plan that belong to the set-ups asked for. */
public class FixtureManagerImpl implements FixtureManager {

    private final List<BaseFixtureWorkPlan> workPlans = new ArrayList<>();

    @Override
    public void addWorkPlan(BaseFixtureWorkPlan workPlan) {
        workPlans.add(workPlan);
    }

    @Override
    public void run(List<InitialObjectsSetupName> setups) {
        for (LoadingPhase phase : LoadingPhase.values()) {
            for (BaseFixtureWorkPlan workPlan : workPlans) {
                for (FixtureLoader loader : workPlan.getLoaders(phase, setups)) {
                    loader.load();
                }
            }
        }
    }
}
