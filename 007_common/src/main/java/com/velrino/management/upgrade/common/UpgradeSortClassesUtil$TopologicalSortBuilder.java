/*
 * Collects keyed items together with ordering constraints against other keys, then orders them
 * with a Plexus DAG topological sort. Every item must be passed to register before sort is called.
 * Each key's constraints keep the order they were registered in, and a repeated constraint is
 * logged and dropped. sort turns each constraint into a graph edge whose direction depends on
 * BEFORE or AFTER, sorts the graph, and maps the sorted keys back to the registered items.
 * Failures are raised as CpmGeneralException, with texts taken from the decoded messages table.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.ItemWithKey;
import com.velrino.management.coresvc.ModuleDependency;
import com.velrino.management.is.exceptions.CpmGeneralException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.codehaus.plexus.util.dag.DAG;
import org.codehaus.plexus.util.dag.TopologicalSorter;

public class UpgradeSortClassesUtil$TopologicalSortBuilder<T extends ItemWithKey> {

    /**
     * A LinkedHashMap, so the loop in sort adds vertices and edges to the graph in the order the
     * keys were first registered.
     */
    private Map<String, List<ModuleDependency>> dependencies;
    /**
     * If a key is registered more than once, the last item stored for it is the one returned.
     */
    private Map<String, T> itemsByKey;
    final UpgradeSortClassesUtil owner;
    private static final String[] messages = {decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")), decodeString(toCharArray("")),
            decodeString(toCharArray("")), decodeString(toCharArray("")),
            decodeString(toCharArray("")), decodeString(toCharArray(""))};

    public UpgradeSortClassesUtil$TopologicalSortBuilder(UpgradeSortClassesUtil util) {
        owner = util;
        dependencies = new LinkedHashMap<>();
        itemsByKey = new HashMap<>();
    }

    public void register(T item, ModuleDependency dependsOn) {

        String key = item.getKey();
        List<ModuleDependency> deps = dependencies.get(key);
        if (deps == null) {
            deps = new ArrayList<>();
            dependencies.put(key, deps);
        }

        // A null dependency means "no constraint" and is accepted only while the key has none. For
        // example, register(A, null) followed by register(A, BEFORE B) works, but register(A,
        // BEFORE B) followed by register(A, null) throws, with A's key in the detail text.
        if (dependsOn == null) {
            if (!CollectionUtils.isEmpty(deps)) {
                throw new CpmGeneralException(
                        messages[2],
                        null,
                        messages[3] + key + messages[1]
                );

            }
        } else if (deps.contains(dependsOn)) {
            // The duplicate check uses ModuleDependency equality; the item is still stored below.
            TdLog.warn(messages[0], key, dependsOn.toString());
        } else
            deps.add(dependsOn);

        itemsByKey.put(key, item);
    }

    public List<T> sort() {

        List<String> sortedItems = null;
        DAG dag = new DAG();

        try {

            for (String key: dependencies.keySet()) {
                List<ModuleDependency> dependsList = dependencies.get(key);
                // A key with no constraints gets a lone vertex here; keys with constraints get
                // their vertices through addEdge.
                if (CollectionUtils.isEmpty(dependsList))
                    dag.addVertex(key);
                else {
                    for (ModuleDependency dependsOn: dependsList) {
                        String depandantKey = dependsOn.getDepandantKey();
                        // BEFORE adds an edge from the dependant key to this key, and AFTER adds
                        // the reverse edge, so the two orders end up on opposite sides.
                        if (dependsOn.getOrder().equals(ModuleDependency.Order.BEFORE))
                            dag.addEdge(depandantKey, key);

                        else
                            dag.addEdge(key, depandantKey);
                    }
                }
            }

            sortedItems = (List<String>)TopologicalSorter.sort(dag);

        } catch (Exception e) {
            // Any exception from building or sorting the graph is wrapped, and the original is
            // kept as the cause.
            throw new CpmGeneralException(
                    messages[4],
                    null,
                    messages[7],
                    e
            );
        }


        List<T> result = new ArrayList<>(dependencies.size());

        if (sortedItems == null)
            throw new CpmGeneralException(
                    messages[6],
                    null,
                    messages[5]
            );

        // Keys that are only named as dependants are skipped. For example, if A is registered
        // BEFORE "B" and B is never registered, the sorted labels hold A and B, but the result
        // holds only A's item.
        for (String key: sortedItems) {
            T item = itemsByKey.get(key);
            if (item == null)
                continue;

            result.add(item);
        }

        return result;
    }

    // Reverses the single-character scrambling of the encoded constants.
    private static char[] toCharArray(String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x40;
        }
        return chars;
    }

    // Decodes an encoded constant with a five-byte rolling XOR key.
    private static String decodeString(char[] c) {
        for (int charIndex = 0, charLength = c.length; charIndex < charLength; charIndex++) {
            int localKey;
            switch (charIndex % 5) {
                case 0:
                    localKey = 45;
                    break;
                case 1:
                    localKey = 47;
                    break;
                case 2:
                    localKey = 118;
                    break;
                case 3:
                    localKey = 8;
                    break;
                default:
                    localKey = 64;
                    break;
            }
            c[charIndex] = (char) (c[charIndex] ^ localKey);
        }
        // Interning makes equal decoded constants share one String instance.
        return new String(c).intern();
    }
}
