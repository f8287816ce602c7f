/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.fixture_is.loaders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Loaders, each registered for a phase and for the set-ups it belongs to. */
public class BaseFixtureWorkPlan {

    private final List<Entry> entries = new ArrayList<>();

    public void addLoaders(LoadingPhase phase, List<InitialObjectsSetupName> setups, FixtureLoader... loaders) {
        for (FixtureLoader loader : loaders) {
            entries.add(new Entry(phase, setups, loader));
        }
    }

    /** The loaders of the phase that belong to one of the given set-ups, in the order they were added. */
    public List<FixtureLoader> getLoaders(LoadingPhase phase, List<InitialObjectsSetupName> setups) {
        List<FixtureLoader> result = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.phase == phase && !Collections.disjoint(entry.setups, setups)) {
                result.add(entry.loader);
            }
        }
        return result;
    }

    private static final class Entry {
        private final LoadingPhase phase;
        private final List<InitialObjectsSetupName> setups;
        private final FixtureLoader loader;

        private Entry(LoadingPhase phase, List<InitialObjectsSetupName> setups, FixtureLoader loader) {
            this.phase = phase;
            this.setups = new ArrayList<>(setups);
            this.loader = loader;
        }
    }
}
