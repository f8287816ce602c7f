/*
 * Contract for starting one domain's task, reporting the concurrency limit, and receiving
 * completion notifications.
 */
package com.velrino.management.upgrade.export.internal;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.mgmt_blade.objects.DomainBase;

public interface TaskHandler {
    void startDomainTask(DomainBase domain, CPUUID taskId, String outputDirectory);

    int getMaxTasksNumberToRun();

    void completeTask(TasksCompletionNotification notification);
}
