package com.velrino.management.upgrade.itf;

/**
 * Kind of export: the whole server or one migrated domain.
 */
public enum MigrationType {
    Full,
    Migration
}
