/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.ngm_api.task_notifications;

/** The state of a task. */
public enum TaskNotificationStatus {
    INPROGRESS,
    SUCCEEDED,
    SUCCEEDEDWITHWARNINGS,
    FAILED
}
