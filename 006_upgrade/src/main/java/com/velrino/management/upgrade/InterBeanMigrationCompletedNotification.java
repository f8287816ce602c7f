/*
 * Immutable notification carrying the id of the finished task; it holds only that id, set once in
 * the constructor, and adds no behavior beyond reading it back.
 */
package com.velrino.management.upgrade;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.InterBeanNotificationSvc;

/**
 * Published when a migration task (verification, export) has completed.
 */
public class InterBeanMigrationCompletedNotification implements InterBeanNotificationSvc.Notification {

    private final CPUUID taskId;

    public InterBeanMigrationCompletedNotification(CPUUID taskId) {
        this.taskId = taskId;
    }

    public CPUUID getTaskId() {
        return taskId;
    }
}
