/*
 * Tracks batch export runs across domains, keyed by run id. init registers a TaskCompletion and
 * starts a periodic report timer. startDomainTask then either starts each domain at once or queues
 * it when the concurrency limit is passed. Each addTask call starts the next queued domain,
 * records that domain's status, and then either reports progress or, once every expected task has
 * reported, builds a TasksCompletionNotification, stops the timer and completes through the
 * handler. setUpgradeStatsUtils must be called before init, because init uses it to build the
 * timer task.
 */
package com.velrino.management.upgrade.export.internal;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.StopWatch;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotificationStatus;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.UpgradeStatsUtils;

import java.util.HashMap;
import java.util.Timer;

/**  handles the upgrade task handler
 * 
 * 
 */
public class UpgradeTaskListManager {
	/**
	 * A plain HashMap with no locking of its own; only the per-run createLock guards the data
	 * inside each entry.
	 */
	private HashMap<CPUUID, TaskCompletion> completions = new HashMap<CPUUID, TaskCompletion>();
	/**
	 * Shared across all runs; each failure report overwrites it, so the final notification carries
	 * the most recent failure message.
	 */
	private String comments = messages[11];
	private UpgradeStatsUtils upgradeStatsUtils;
	/**
	 * Only one timer is kept; each init call replaces the reference, so the timer cancelled on
	 * completion is the one from the latest init.
	 */
	Timer timer;

	public CPUUID init(int numberOfTasks, String outputDirectory, String outputFileName, TaskHandler handler,
			CPUUID completionId, boolean doNotArchive, String statsFolder) {

		TdLog.info(messages[0], completionId, numberOfTasks, outputDirectory, outputFileName, doNotArchive);
		TaskCompletion completion = new TaskCompletion(numberOfTasks, outputDirectory, outputFileName, handler,
				completionId, doNotArchive);
		completions.put(completion.getId(), completion);
		// First report after 10 seconds, then every 30 seconds, until addTask cancels it when the
		// run finishes.
		timer = new Timer();
		timer.schedule(
				upgradeStatsUtils.getGenerateUpgradeReportTimerTask(statsFolder), 
				10000, 
				30000);
		return completion.getId();
	}

	/**
	 * Returns the number of distinct domains recorded for the run, or 0 when taskId is null.
	 */
	public int addTask(CPUUID taskId, Long taskRefId, ExportTaskStatus taskStatus, CPUUID domainUid, String internalMessages, VersionIndependentInterface versionIndependentInterface) throws Exception {

		TdLog.info(messages[13], taskId, taskRefId, taskStatus, domainUid);
		int completions = 0;
		if (taskId == null) {
			return completions;
		}
		// Each report frees one slot, so one queued domain is started before this result is
		// recorded. An unknown taskId makes runNextDomainTask throw before the lookup below.
		runNextDomainTask(taskId);

		TaskCompletion completion = this.completions.get(taskId);
		if (completion == null) {
			throw new RuntimeException(messages[12] + taskId);
		}
		synchronized (completion.getCreateLock()) {
			ExportTaskStatus previousStatus = completion.getCompletedTaskList().get(domainUid);
			// if task already failed - we should not add another task completion
			if (previousStatus == null || !previousStatus.equals(ExportTaskStatus.FAILURE)) {
				completion.getCompletedTaskList().put(domainUid, taskStatus);
				if(taskStatus.equals(ExportTaskStatus.FAILURE)){
					comments = internalMessages;
				}
				// Completion means the map size equals the expected total, so duplicate reports
				// for one domain never finish the run early.
				if (areAllTasksCompleted(completion)) {
					TasksCompletionNotification userProgressRequest = new TasksCompletionNotification();

					userProgressRequest.setStatus(calculateOverAllTaskStatus(completion));
					userProgressRequest.setOutputDirectory(completion.getOutputDirectory());
					userProgressRequest.setOutputFileName(completion.getOutputFileName());
					userProgressRequest.setDomainId(domainUid);
					userProgressRequest.setDoNotArchive(completion.isDoNotArchive());
					userProgressRequest.setTaskId(taskId);
					userProgressRequest.setComments(comments);
					
					TaskHandler completionHandler = completion.getHandler();
					
					if (completionHandler != null && completionHandler instanceof ExportDomainTarGzCreatorHandler){
						if(((ExportDomainTarGzCreatorHandler) completionHandler).isDomainBackup()){
							versionIndependentInterface.updateAssignedGlobalWorkSessionAfterDomainBackup(domainUid);
						}
					}
					
					// The report timer stops before finalization and the handler callback.
					timer.cancel();
					// Finalization runs only when no domain failed.
					if(userProgressRequest.getStatus().equals(ExportTaskStatus.SUCCESS)){
						startFinalizeExport(taskId, versionIndependentInterface);
					}
					if(completionHandler != null) {
						completionHandler.completeTask(userProgressRequest);
					}
				} else {
					if (versionIndependentInterface != null){
						TdLog.info(messages[14], taskId);
						String message = messages[15] + 
								(upgradeStatsUtils != null && upgradeStatsUtils.shouldAddReportPath(internalMessages) ? 
								upgradeStatsUtils.getProgressReportPathMessage(internalMessages) : "");
						// Progress is reported only when an interface is supplied; the overload
						// without one skips this update.
						versionIndependentInterface.updateTask(taskId, TaskNotificationStatus.INPROGRESS, 
							(int)taskProgress(taskId), message);
					}
				}
			}
			completions = completion.getCompletedTaskList().size();
		}
		return completions;
	}

	/**
	 * Reports progress at 96, the same value taskProgress gives once every task has reported, and
	 * then calls the stats utility. That last call happens even when no interface is given.
	 */
	private void startFinalizeExport(CPUUID taskId,
			VersionIndependentInterface versionIndependentInterface) {
		if (versionIndependentInterface != null){
			TdLog.info(messages[16], taskId);
			String message = messages[17] + 
					(upgradeStatsUtils != null && upgradeStatsUtils.shouldAddReportPath(messages[17]) ? 
					upgradeStatsUtils.getProgressReportPathMessage(messages[17]) : "");
			versionIndependentInterface.updateTask(taskId, TaskNotificationStatus.INPROGRESS, 
				(int)96, message);
		}
		upgradeStatsUtils.startFinalizeExport();
	}


	/**
	 * Passes a null interface, so no progress updates and no domain-backup work-session update are
	 * sent through it.
	 */
	public int addTask(CPUUID taskId, Long taskRefId, ExportTaskStatus taskStatus, CPUUID domainUid, String comments) throws Exception {
		return addTask(taskId, taskRefId, taskStatus,domainUid, comments, null);
	}

	/**
	 * Maps completion onto the range 20 to 96: for example, 5 of 10 done gives 20 + 0.5 × 76 = 58,
	 * and 10 of 10 gives 96.
	 */
	public double taskProgress(CPUUID cpuuid) {
		TaskCompletion tasklist = completions.get(cpuuid);
		if (tasklist == null) {
			throw new RuntimeException(messages[5] + cpuuid);
		}
		synchronized (tasklist.getCreateLock()) {
			double ret =  20 + ((double)tasklist.getCompletedTaskList().size() / (double)tasklist.getTotalNumberOfTasks() * 76);
			return ret;
		}
	}

	public boolean areAllTasksCompleted(TaskCompletion completion) {
		synchronized (completion.getCreateLock()) {
			return completion.getTotalNumberOfTasks() == completion.getCompletedTaskList().size();
		}
	}

	/**
	 * Throws unless the run is complete with a non-zero total. The result is FAILURE if any domain
	 * failed; otherwise it is SUCCESS.
	 */
	private ExportTaskStatus calculateOverAllTaskStatus(TaskCompletion completion) {
		// sanity check
		if (!areAllTasksCompleted(completion) || completion.getTotalNumberOfTasks()==0){
			throw new RuntimeException(messages[10]);
		}
		ExportTaskStatus ret = ExportTaskStatus.SUCCESS;
		for (CPUUID cpuuid : completion.getCompletedTaskList().keySet()) {
			ExportTaskStatus status = completion.getCompletedTaskList().get(cpuuid);
			if (status.equals(ExportTaskStatus.FAILURE)) {
				ret = ExportTaskStatus.FAILURE;
				break;
			}
		}
		return ret;

	}

	/**
	 * The limit check is inclusive: with a maximum of 3, a count of 3 active tasks still starts
	 * the domain, and 4 queues it. The caller supplies the active count.
	 */
	public void startDomainTask(int numberOfActiveTasks, DomainBase domain, CPUUID taskId) {

		TaskCompletion completion = this.completions.get(taskId);
		if (completion == null) {
			throw new RuntimeException(messages[8] + taskId);
		}
		// If we didn't reach the Max Number Of Tasks Allowed - start the export immediately
		if (numberOfActiveTasks <= completion.getMaxNumberOfTasksToRun()) {
			TdLog.info(messages[6], domain.getObjId(), completion.getOutputDirectory());
			completion.getHandler().startDomainTask(domain, taskId, completion.getOutputDirectory());
		} else {
			TdLog.info(messages[9], numberOfActiveTasks);
			synchronized (completion.getCreateLock()) {
				TdLog.info(messages[7], domain.getObjId());
				completion.getTasksQueue().add(domain);
			}
		}
	}
	
	/**
	 * Starts at most one queued domain per call, under the run lock, and logs the time taken; an
	 * empty queue only logs.
	 */
	private void runNextDomainTask(CPUUID taskId){
		if(taskId == null) { return; }
		TaskCompletion completion = this.completions.get(taskId);
		if (completion == null) {
			throw new RuntimeException(messages[2] + taskId);
		}
		synchronized (completion.getCreateLock()) {
			StopWatch stopWatch = new StopWatch();
			stopWatch.start();
			if (completion.getTasksQueue().isEmpty()){
				TdLog.info(messages[1]);
			} else {
				DomainBase domainNameToRun = completion.getTasksQueue().poll();
				TdLog.info(messages[4], domainNameToRun.getObjId());
				completion.getHandler().startDomainTask(domainNameToRun, taskId, completion.getOutputDirectory());
			}
			stopWatch.stop();
			TdLog.info(messages[3], stopWatch);
		}
	}

	public void setUpgradeStatsUtils(UpgradeStatsUtils upgradeStatsUtils) {
		this.upgradeStatsUtils = upgradeStatsUtils;
	}

	/**
	 * Built once at class load; the logging calls, exception messages and progress messages above
	 * index into it by position.
	 */
	private static final String[] messages = new String[]{
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars(""))
	};
	
	
	
	/**
	 * Only a one-character input is XORed with a fixed constant; any other input is returned
	 * unchanged.
	 */
	private static char[] toXorChars(String str) {
		char[] xorChars = str.toCharArray();
		if (xorChars.length == 1) {
			xorChars[0] ^= 0x72;
		}
		return xorChars;
	}

	/**
	 * XORs each char with the key char at index i modulo the key length, then interns the result.
	 */
	private static String xorDecode(char[] xorChars) {
		String xorKey = "^$\u0014_r";
		for (int i = 0, encodedChars = xorChars.length; i < encodedChars; i++) {
			xorChars[i] ^= xorKey.charAt(i % xorKey.length());
		}
		return new String(xorChars).intern();
	}
}
