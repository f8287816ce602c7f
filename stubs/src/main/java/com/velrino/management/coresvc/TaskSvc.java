/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotification;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotificationDetails;
import com.velrino.management.object_store.ObjectStoreSessionImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tasks by task id (name, domain, status, progress and comments are fields of the task) and their details.
 * A task is also a stored object: an update stores it; a task not updated through here is looked up in the store.
 */
public class TaskSvc {

    private ObjectStoreSessionImpl objectStoreSession;
    private final Map<CPUUID, TaskNotification> tasks = new LinkedHashMap<>();
    private final Map<CPUUID, List<TaskNotificationDetails>> details = new LinkedHashMap<>();

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public synchronized TaskNotification getTaskNotification(CPUUID taskId) {
        TaskNotification task = tasks.get(taskId);
        if (task == null) {
            for (TaskNotification stored : objectStoreSession.allOfClass(TaskNotification.class)) {
                if (taskId.equals(stored.getTaskId()) || taskId.equals(stored.getObjId())) {
                    task = stored;
                }
            }
        }
        return task;
    }

    public synchronized void updateTask(TaskNotification task)
            throws ObjectNotFoundException, ValidationException, EntityLockException, ActionCannotBeExecutedException {
        CPUUID taskId = task.getTaskId() != null ? task.getTaskId() : task.getObjId();
        tasks.put(taskId, task);
        if (task.getDomainId() == null) {
            task.setDomainId(objectStoreSession.getCurrentDomain());
        }
        objectStoreSession.add(task);
    }

    public synchronized void updateTaskDetails(TaskNotificationDetails taskDetails) {
        details.computeIfAbsent(taskDetails.getTaskNotification(), id -> new ArrayList<>()).add(taskDetails);
    }

    /** The details given for the task, oldest first. */
    public synchronized List<TaskNotificationDetails> getTaskDetails(CPUUID taskId) {
        return new ArrayList<>(details.getOrDefault(taskId, new ArrayList<TaskNotificationDetails>()));
    }
}
