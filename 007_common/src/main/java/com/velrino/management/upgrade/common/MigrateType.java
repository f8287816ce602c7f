package com.velrino.management.upgrade.common;

/**
 * Different types that are supported for migration
 *
 */
public enum MigrateType {

    Export,
    Import;
}
