/*
 * Wraps a Class so it can be ordered by the key-based topological sort. Its key is the class name
 * from getName, and typeOf returns the wrapped class once sorting is done.
 */
package com.velrino.management.upgrade.common;

import com.velrino.management.coresvc.ItemWithKey;

class UpgradeSortClassesUtil$SortableClass implements ItemWithKey {

    private final Class<?> type;

    private UpgradeSortClassesUtil$SortableClass(Class<?> clazz) {
        this.type = clazz;
    }

            /* (non-Javadoc)
             * @see com.velrino.management.coresvc.ItemWithKey#getKey()
             */

    @Override
    public String getKey() {
        return type.getName();
    }

    // Package-visible entry to the private constructor; the second argument is not used.
    UpgradeSortClassesUtil$SortableClass(Class<?> clazz, UpgradeSortClassesUtil$SortableClass ignored) {
        this(clazz);
    }

    /**
     * Static accessor for the private field, so code outside this class can turn sorted wrappers
     * back into classes.
     */
    static Class<?> typeOf(UpgradeSortClassesUtil$SortableClass sortableClass) {
        return sortableClass.type;
    }
}
