/*
 * Holds the state of one batch export run: the expected task count, the output settings, the
 * handler that starts and completes tasks, and a map of domain results filled in as tasks report
 * back. Domains that cannot start because too many are running wait in tasksQueue.
 * UpgradeTaskListManager guards both the map and its read-and-write steps by synchronizing on
 * createLock. The maximum number of concurrent tasks is read from the handler once, at
 * construction.
 */
package com.velrino.management.upgrade.export.internal;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.mgmt_blade.objects.DomainBase;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class TaskCompletion {
	/**
	 * Keyed by domain uid; its size is what the manager compares with totalNumberOfTasks to decide
	 * that the run is finished.
	 */
	private HashMap<CPUUID, ExportTaskStatus> completedTaskList = new HashMap<CPUUID, ExportTaskStatus>();
	/**
	 * Shared monitor that the manager uses around every read and update of completedTaskList and
	 * around queue polling.
	 */
	private Object createLock = new Object();
	private int totalNumberOfTasks = 0;
	private String outputDirectory = "";
	private boolean doNotArchive = false;
	private String outputFileName = "";
	private TaskHandler handler = null;
	private CPUUID completionId = null;
	private int maxNumberOfTasksToRun;
	/**
	 * Concurrent queue, but the manager still adds to it and polls it under createLock so that
	 * start decisions stay consistent with the completion map.
	 */
	private Queue<DomainBase> tasksQueue = new ConcurrentLinkedQueue<DomainBase>();

	public TaskCompletion(int totalNumberOfTasks, String outputDirectory, String outputFileName, TaskHandler handler,
			CPUUID completionId, boolean doNotArchive) {
		this.totalNumberOfTasks = totalNumberOfTasks;
		this.outputDirectory = outputDirectory;
		this.outputFileName = outputFileName;
		this.handler = handler;
		this.doNotArchive = doNotArchive;
		// A caller may supply the run id; without one, a random id is generated, and the manager
		// uses it as the key in its map.
		if (completionId == null){
			this.completionId = CPUUID.randomCPUUID();
		} else {
			this.completionId = completionId;
		}
		// The handler must be non-null here, since it is asked for the concurrency limit right
		// away.
		this.maxNumberOfTasksToRun = handler.getMaxTasksNumberToRun();
	}

	public HashMap<CPUUID, ExportTaskStatus> getCompletedTaskList() {
		return completedTaskList;
	}

	public Object getCreateLock() {
		return createLock;
	}

	public int getTotalNumberOfTasks() {
		return totalNumberOfTasks;
	}

	public String getOutputDirectory() {
		return outputDirectory;
	}

	public String getOutputFileName() {
		return outputFileName;
	}

	
	public TaskHandler getHandler() {
		return handler;
	}

	public CPUUID getId() {
		return this.completionId;
	}
	
	public Queue<DomainBase> getTasksQueue() {
		return tasksQueue;
	}

	public boolean isDoNotArchive() {
		return doNotArchive;
	}

	/**
	 * @return the maxNumberOfTasksToRun
	 */
	int getMaxNumberOfTasksToRun() {
		return maxNumberOfTasksToRun;
	}

	/**
	 * Every field takes part, including createLock. That is a per-instance plain Object compared
	 * by identity, so two distinct TaskCompletion instances never compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TaskCompletion that = (TaskCompletion) o;

		if (doNotArchive != that.doNotArchive) return false;
		if (maxNumberOfTasksToRun != that.maxNumberOfTasksToRun) return false;
		if (totalNumberOfTasks != that.totalNumberOfTasks) return false;
		if (completedTaskList != null ? !completedTaskList.equals(that.completedTaskList) : that.completedTaskList != null)
			return false;
		if (createLock != null ? !createLock.equals(that.createLock) : that.createLock != null) return false;
		if (tasksQueue != null ? !tasksQueue.equals(that.tasksQueue) : that.tasksQueue != null) return false;
		if (handler != null ? !handler.equals(that.handler) : that.handler != null) return false;
		if (completionId != null ? !completionId.equals(that.completionId) : that.completionId != null) return false;
		if (outputDirectory != null ? !outputDirectory.equals(that.outputDirectory) : that.outputDirectory != null)
			return false;
		if (outputFileName != null ? !outputFileName.equals(that.outputFileName) : that.outputFileName != null)
			return false;

		return true;
	}

	/**
	 * The mutable map and queue feed the hash, so the value changes as tasks complete or are
	 * queued.
	 */
	@Override
	public int hashCode() {
		int result = completedTaskList != null ? completedTaskList.hashCode() : 0;
		result = 31 * result + (createLock != null ? createLock.hashCode() : 0);
		result = 31 * result + totalNumberOfTasks;
		result = 31 * result + (outputDirectory != null ? outputDirectory.hashCode() : 0);
		result = 31 * result + (doNotArchive ? 1 : 0);
		result = 31 * result + (outputFileName != null ? outputFileName.hashCode() : 0);
		result = 31 * result + (handler != null ? handler.hashCode() : 0);
		result = 31 * result + (completionId != null ? completionId.hashCode() : 0);
		result = 31 * result + maxNumberOfTasksToRun;
		result = 31 * result + (tasksQueue != null ? tasksQueue.hashCode() : 0);
		return result;
	}
}
