package com.velrino.management.upgrade.objects;

/**
 * What the import of an extra data item returns.
 */
public interface ExtraDataObject {
}
