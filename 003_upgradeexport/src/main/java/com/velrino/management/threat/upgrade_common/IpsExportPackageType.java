package com.velrino.management.threat.upgrade_common;

/**
 * Kind of the IPS package of an exported IPS revision: a normal package written beside the export,
 * or the silent package already installed on the machine (not written).
 */
public enum IpsExportPackageType {
    NORMAL,
    SILENT
}
