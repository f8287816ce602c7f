/*
 * Subclasses decide whether a given object of type T is excluded.
 */
package com.velrino.management.upgrade.export.internal;

public abstract class ExclusionStrategy<T> {
    abstract boolean isExcluded(T objectToCheck);
}
