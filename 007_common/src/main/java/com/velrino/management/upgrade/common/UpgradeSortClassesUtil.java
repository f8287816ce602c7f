package com.velrino.management.upgrade.common;

import com.velrino.management.coresvc.ModuleDependency;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.reflections.Reflections;
import org.reflections.scanners.Scanner;

public class UpgradeSortClassesUtil {

    private Reflections reflections = null;
    private static final String scanPackage = decodeString(toCharArray(""));

    public UpgradeSortClassesUtil() { }

    public void init() {
        reflections = new Reflections(scanPackage, new Scanner[0]);
    }

    private Collection<Class<?>> getDependantClasses(Class<?> classToSort, Multimap<Class<?>, Class<?>> dependencies) {

        List<Class<?>> classes = new ArrayList<>();

        // we need to know all classes that are legally before or after of this class
        for (Class<?> key: dependencies.keySet()) {
            // the above classes may not be subclasses of this class but just be something from the same context in the tree ...
            // .keySet() will provide us all with any such level
            if (key.isAssignableFrom(classToSort))
                classes.addAll(dependencies.get(key));
        }

        // alphabetical order anyway ...
        getAlphabeticOrder(classes);
        return classes;
    }

    public List<Class<?>> getSortedClasses(List<Class<?>> classesToSort, Multimap<Class<?>, Class<?>> beforeMap, Multimap<Class<?>, Class<?>> afterMap) throws ClassNotFoundException {

        UpgradeSortClassesUtil$TopologicalSortBuilder<UpgradeSortClassesUtil$SortableClass> sortBuilder = new UpgradeSortClassesUtil$TopologicalSortBuilder<>(this);

        // Holds all relevant classes; this is the list whose order is determined below
        List<Class<?>> classes = classesToSort;

        // alphabetically order anyway ...
        getAlphabeticOrder(classes);

        for (Class<?> classToSort : classes) {

            Collection<Class<?>> beforeClasses = getDependantClasses(classToSort, beforeMap);
            Collection<Class<?>> afterClasses  = getDependantClasses(classToSort, afterMap);

            // if the current class has no relations to others classes concerning in order, it can be added to sort builder finally
            if (!(CollectionUtils.isNotEmpty(beforeClasses) || CollectionUtils.isNotEmpty(afterClasses))) {
                sortBuilder.register(new UpgradeSortClassesUtil$SortableClass(classToSort, null), null);
                continue;
            }

            // dependencies registered with Order.BEFORE

            for (Class<?> classToPlacedBefore : beforeClasses) {

                List<Class<?>> subClassesBefore = new ArrayList<>(reflections.getSubTypesOf((classToPlacedBefore)));
                getAlphabeticOrder(subClassesBefore);

                sortBuilder.register(new UpgradeSortClassesUtil$SortableClass(classToSort, null), new ModuleDependency(ModuleDependency.Order.BEFORE, classToPlacedBefore.getName()));

                for (Class<?> subClassBefore: subClassesBefore)
                    sortBuilder.register(new UpgradeSortClassesUtil$SortableClass(classToSort, null), new ModuleDependency(ModuleDependency.Order.BEFORE, subClassBefore.getName()));
            }

            // dependencies registered with Order.AFTER

            for (Class<?> classToPlacedAfterWard : afterClasses) {

                List<Class<?>> subClassesAfterwards = new ArrayList<>(reflections.getSubTypesOf((classToPlacedAfterWard)));
                getAlphabeticOrder(subClassesAfterwards);

                sortBuilder.register(new UpgradeSortClassesUtil$SortableClass(classToSort, null), new ModuleDependency(ModuleDependency.Order.AFTER, classToPlacedAfterWard.getName()));

                for (Class<?> subClassAfterward: subClassesAfterwards)
                    sortBuilder.register(new UpgradeSortClassesUtil$SortableClass(classToSort, null), new ModuleDependency(ModuleDependency.Order.AFTER, subClassAfterward.getName()));
            }
        }

        List<UpgradeSortClassesUtil$SortableClass> sortedDLEUpgrades = sortBuilder.sort();

        List<Class<?>> sortedDLEUpgradeClasses = new ArrayList<>(sortedDLEUpgrades.size());


        // get the actual classes
        for (UpgradeSortClassesUtil$SortableClass sortableClass: sortedDLEUpgrades) {
            sortedDLEUpgradeClasses.add(UpgradeSortClassesUtil$SortableClass.typeOf(sortableClass));
        }

        return sortedDLEUpgradeClasses;
    }


    public void getAlphabeticOrder (List<Class<?>> classes) {
        Collections.sort(classes, new Comparator<Class<?>>() {
            @Override
            public int compare(Class<?> o1, Class<?> o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
    }

    // Reverses the single-character scrambling of the encoded constants.
    private static char[] toCharArray(String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x2f;
        }
        return chars;
    }

    // Decodes an encoded constant with a five-byte rolling XOR key.
    private static String decodeString(char[] c) {
        for (int charIndex = 0, charLength = c.length; charIndex < charLength; charIndex++) {
            int localKey;
            switch (charIndex % 5) {
                case 0:
                    localKey = 109;
                    break;
                case 1:
                    localKey = 94;
                    break;
                case 2:
                    localKey = 19;
                    break;
                case 3:
                    localKey = 104;
                    break;
                default:
                    localKey = 47;
                    break;
            }
            c[charIndex] = (char) (c[charIndex] ^ localKey);
        }
        return new String(c).intern();
    }
}
