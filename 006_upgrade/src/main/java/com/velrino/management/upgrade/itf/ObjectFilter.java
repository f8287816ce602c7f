package com.velrino.management.upgrade.itf;

/**
 * Decides, object by object (or class by class), what an export writes and what an import reads.
 */
public interface ObjectFilter {

    boolean shouldBeExported(Object object);

    boolean shouldBeImported(Object object);
}
