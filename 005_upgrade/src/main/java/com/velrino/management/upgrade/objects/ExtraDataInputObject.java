package com.velrino.management.upgrade.objects;

/**
 * What the exporter hands to the export of an extra data item.
 */
public interface ExtraDataInputObject {
}
