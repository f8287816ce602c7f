/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.ngm_api.task_notifications;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.CheckPointObject;

import java.util.Date;

/** A task the server shows to administrators: its name, status, progress and comments. */
public class TaskNotification extends CheckPointObject {

    private static final long serialVersionUID = 1L;

    private CPUUID taskId;
    private String displayName;
    private TaskNotificationStatus status;
    private int progressPercentage;
    private String comments;
    private String initiator;
    private Date startTime;
    private Date lastUpdateTime;
    private boolean shouldShowUserNotification;
    private boolean suppressed;

    public CPUUID getTaskId() {
        return taskId;
    }

    public void setTaskId(CPUUID taskId) {
        this.taskId = taskId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public TaskNotificationStatus getStatus() {
        return status;
    }

    public void setStatus(TaskNotificationStatus status) {
        this.status = status;
    }

    public int getProgressPercentage() {
        return progressPercentage;
    }

    public void setProgressPercentage(int progressPercentage) {
        this.progressPercentage = progressPercentage;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getInitiator() {
        return initiator;
    }

    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public boolean isShouldShowUserNotification() {
        return shouldShowUserNotification;
    }

    public void setShouldShowUserNotification(boolean shouldShowUserNotification) {
        this.shouldShowUserNotification = shouldShowUserNotification;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }
}
