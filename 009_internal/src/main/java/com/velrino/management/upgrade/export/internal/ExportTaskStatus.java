/*
 * The two outcomes an export task reports in its completion notification.
 */
package com.velrino.management.upgrade.export.internal;

public enum ExportTaskStatus {
    SUCCESS,
    FAILURE
}
