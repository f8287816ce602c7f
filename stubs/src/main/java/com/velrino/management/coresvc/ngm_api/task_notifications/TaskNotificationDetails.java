/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.ngm_api.task_notifications;

import com.velrino.infrastructure.types.CPUUID;

/** Details of a task's outcome: the task, a status code and its description. */
public class TaskNotificationDetails {

    private CPUUID taskNotification;
    private TaskNotificationStatus statusCode;
    private String statusDescription;

    public CPUUID getTaskNotification() {
        return taskNotification;
    }

    public void setTaskNotification(CPUUID taskNotification) {
        this.taskNotification = taskNotification;
    }

    public TaskNotificationStatus getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(TaskNotificationStatus statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }
}
