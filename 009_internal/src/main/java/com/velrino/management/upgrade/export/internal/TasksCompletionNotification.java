/*
 * Carries the outcome of one domain export task as a notification object: its status, output
 * directory and file name, archive flag, domain and task ids, and free-text comments.
 * TaskHandler.completeTask receives it.
 */
package com.velrino.management.upgrade.export.internal;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.InterBeanNotificationSvc;

public class TasksCompletionNotification implements InterBeanNotificationSvc.Notification {

    /**
     * Each field starts null or false. The setters return void, so unlike the request classes they
     * cannot be chained.
     */
    private ExportTaskStatus status;
    private String outputDirectory;
    private boolean doNotArchive;
    private String outputFileName;
    private CPUUID domainId;
    private CPUUID taskId;
    private String comments;


    public ExportTaskStatus getStatus() {
        return status;
    }

    public void setStatus(ExportTaskStatus status) {
        this.status = status;
    }

    public String getOutputDirectory() {
        return outputDirectory;
    }

    public void setOutputDirectory(String outputDirectory) {
        this.outputDirectory = outputDirectory;
    }

    public String getOutputFileName() {
        return outputFileName;
    }

    public void setOutputFileName(String outputFileName) {
        this.outputFileName = outputFileName;
    }

    public void setDomainId(CPUUID domainId) {
        this.domainId = domainId;
    }

    public CPUUID getDomainId() {
        return this.domainId;
    }

    public CPUUID getTaskId() {
        return taskId;
    }

    public void setTaskId(CPUUID taskId) {
        this.taskId = taskId;
    }

    /**
     * Stored and returned only; nothing in this class acts on the flag.
     */
    public boolean isDoNotArchive() {
        return doNotArchive;
    }

    public void setDoNotArchive(boolean doNotArchive) {
        this.doNotArchive = doNotArchive;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) { this.comments = comments;}
}
