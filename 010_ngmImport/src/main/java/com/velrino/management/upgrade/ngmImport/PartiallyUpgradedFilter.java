package com.velrino.management.upgrade.ngmImport;

/**
 * Selects a partially upgraded object by its serialized form.
 */
public interface PartiallyUpgradedFilter {

    /**
     * @param xml the serialized form of the partially upgraded object
     * @return true if this is the object looked for
     */
    boolean check(String xml);
}
