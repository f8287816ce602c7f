package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.types.CPUUID;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Shared state of the cloud shadow object upgrade: for the domain being imported on the current thread,
 * each shadow object (by a two-part key) and the original objects of the domain that it stands for.
 * {@link CloudShadowObjectPostUpgradeRule} points the references to the originals at the shadow object
 * once the domain is imported, and then clears the map.
 */
public class CloudShadowObjectUpgradeRule {

    /**
     * key -> (shadow object uid, uids of the original objects of the current domain), per import thread.
     */
    public static final ThreadLocal<HashMap<String, Pair<CPUUID, HashSet<CPUUID>>>> shadowToOriginalCloudObjsUuids =
            new ThreadLocal<HashMap<String, Pair<CPUUID, HashSet<CPUUID>>>>();

    /**
     * Two values kept together.
     */
    public static class Pair<K, V> {

        private final K key;
        private final V value;

        public Pair(K key, V value) {
            this.key = key;
            this.value = value;
        }

        public K getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }
    }
}
