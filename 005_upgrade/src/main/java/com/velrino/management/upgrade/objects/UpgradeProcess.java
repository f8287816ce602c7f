package com.velrino.management.upgrade.objects;

/**
 * The stages of an upgrade whose duration the statistics record.
 */
public enum UpgradeProcess {
    EXPORT_VERIFICATIONS,
    IMPORT_VERIFICATIONS,
    REMOTE_VERIFICATIONS,
    EXPORT,
    EXPORT_POST_UPGRADE,
    IMPORT
}
