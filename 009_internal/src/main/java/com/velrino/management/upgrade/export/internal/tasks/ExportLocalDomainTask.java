/*
 * Exports a domain into one output file: init copies collaborators from a request,
 * defineOutputFileName fixes the target path, and runTask wraps doRun with an admin session and
 * the export-in-progress flag. doRun validates the path, then writes the domain list, upgrade
 * rules and extra data into a working directory. It then lets the subclass write metadata, starts
 * one subtask per domain through the task list manager, and polls progress until it reaches 96.
 * Subclasses choose the domains, the subtask count, the task handler beans and the final cleanup.
 * The domain field is read without a null check by most methods, so it must be assigned before
 * they run.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ExportImportDomainTaskDetails;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotificationStatus;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.CPDiagDomainImportExportEvent;
import com.velrino.management.upgrade.common.UpgradeFileUtils;
import com.velrino.management.upgrade.common.UpgradeStatsUtils;
import com.velrino.management.upgrade.common.impl.VersionIndependentUnattendedTask;
import com.velrino.management.upgrade.export.internal.ExportDomainQueue;
import com.velrino.management.upgrade.export.internal.ExportDomainTaskRequest;
import com.velrino.management.upgrade.export.internal.ExportFileUtils;
import com.velrino.management.upgrade.export.internal.ExportTaskRequest;
import com.velrino.management.upgrade.export.internal.TaskHandler;
import com.velrino.management.upgrade.export.internal.UpgradeTaskListManager;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.itf.MigrateUtilsSvc;
import com.velrino.management.upgrade.objects.UpgradeRuleData;
import com.velrino.management.upgrade.objects.UpgradeStatsData;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.attribute.PosixFilePermission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Task that exports a local domain.
 *
 */
public abstract class ExportLocalDomainTask extends VersionIndependentUnattendedTask {
    protected static final CPLogger logger = new CPLogger(ExportLocalDomainTask.class);

    /**
     * Absolute default directory, built from two segments joined with the platform separator. It
     * is computed at class load from static helpers only, so it does not depend on STRINGS being
     * filled first.
     */
    public static final String defaultOutputDir = File.separator + decode(prepare("")) + File.separator
            + decode(prepare(""));

    /**
     * Instance initializers run after static initialization finishes, so STRINGS is already filled
     * here even though it is declared further down.
     */
    protected final String dataDirName = STRINGS[53];
    protected final String metaDataDirName = STRINGS[52];

    /**
     * Set by defineOutputFileName and then read by validation, getOutputDirName, the permission
     * change and the file-size measurement, so it must be defined before runTask.
     */
    protected String outputFileName;
    /**
     * Starts as the request's id or a random one from init, and is replaced by whatever
     * createNewExportTask gets back from the task manager.
     */
    protected CPUUID taskId;
    protected DomainBase domain;
    protected ThreadPoolTaskExecutor taskExecutor;
    protected UpgradeTaskListManager taskListManager;
    protected ExportDomainTaskRequest domainTaskRequest;

    protected VersionIndependentInterface versionIndependentInterface;
    protected MigrateExtraDataSvc migrateExtraDataSvc;
    /**
     * Gathers timing, machine id, outcome, error code and output size during doRun, and is dumped
     * to XML in doRun's finally block on both success and failure.
     */
    protected CPDiagDomainImportExportEvent exportEvent;
    protected boolean active;
    protected String taskLabel;
    protected String operationName;
    protected TaskHandler taskHandler;
    /**
     * Filled by doRun from the subclass's getDomainsToExport before any file is written.
     */
    protected List<DomainBase> domainsToExport;
    public MigrateUtilsSvc migrateUtilsSvc;
    protected DomainMigrateSvc domainMigrateSvc;
    protected ExportDomainQueue exportDomainQueue;
    protected Boolean exportFlag;
    protected UpgradeStatsUtils upgradeStatsUtils;
    protected String targetVersion;

    // strings are kept obfuscated and restored when the class is loaded
    private static final String[] STRINGS = {
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare(""))};

    /**
     * Builds a default name from the domain name and the current time, then decides whether the
     * request's name, the request's directory or the default directory gets it.
     */
    public void defineOutputFileName(ExportTaskRequest exportTaskRequest) {

        SimpleDateFormat format = new SimpleDateFormat(STRINGS[5]);
        Date date = new Date();
        String defaultFileName = String.format(STRINGS[6], this.domain.getName(), format.format(date));
        // Spaces are stripped from the formatted name, so a domain called "My Domain" contributes
        // "MyDomain" to the file name.
        defaultFileName = StringUtils.replace(defaultFileName, " ", "");
        // A null or empty requested name falls back to the default directory plus the generated
        // file name.
        if (Strings.isNullOrEmpty(exportTaskRequest.getOutputFileName())) {
            outputFileName = defaultOutputDir + File.separator +  defaultFileName;
        } else {
            outputFileName = exportTaskRequest.getOutputFileName();
            // A requested path that is an existing directory gets the generated file name
            // appended. Any other path, including one that does not exist yet, is used exactly as
            // given.
            if (new File(exportTaskRequest.getOutputFileName()).isDirectory()) {
                outputFileName += File.separator + defaultFileName;
            }
        }
    }

    /**
     * Copies the services from the request into fields and returns this task so it can be handed
     * to an executor. It does not touch domain or the output name.
     */
    public Runnable init(ExportTaskRequest exportTaskRequest) {
        versionIndependentInterface = exportTaskRequest.getVersionIndependentInterface();
        taskListManager = exportTaskRequest.getUpgradeTaskListManager();
        migrateExtraDataSvc = exportTaskRequest.getMigrateExtraDataSvc();
        migrateUtilsSvc = exportTaskRequest.getMigrateUtilsSvc();
        domainMigrateSvc = exportTaskRequest.getDomainMigrateSvc();
        upgradeStatsUtils = exportTaskRequest.getUpgradeStatsUtils();
        // A missing id is replaced with a random one, so createNewExportTask always has an id to
        // pass on.
        taskId = exportTaskRequest.getTaskId() == null ? CPUUID.randomCPUUID() : exportTaskRequest.getTaskId();
        targetVersion = exportTaskRequest.getTargetVersion();

        return this;
    }

    public CPUUID getTaskId() {
        return taskId;
    }

    /**
     * Creates a new task in tasks manager
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void createNewExportTask() {
        TdLog.info(logger, STRINGS[40], taskLabel, domain.getName());
        // The task manager may return a different id than the one passed in, and the returned
        // value replaces taskId for all later updates. REQUIRES_NEW asks Spring for a separate
        // transaction, so the task record commits on its own.
        taskId = versionIndependentInterface.createNewTask(taskLabel + " " + domain.getName(), taskId, false);
        TdLog.info(logger, STRINGS[41], taskId);
    }

    /**
     * Updates an existed task in tasks manager
     * @param status task status
     * @param message task message
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updateExportTask(TaskNotificationStatus status, int precent, String message) {
        TdLog.info(logger, STRINGS[51], taskLabel, domain.getName());
        // The progress value is forwarded unchanged together with the status and message for the
        // current taskId.
        versionIndependentInterface.updateTask(taskId, status, precent, message);
    }

    /**
     * The main Task method.
     * This method does all the preparations required prior to {@link #doRun()} invocation, catches
     * exceptions thrown by it and does all necessary clean up after it.
     *
     */
    public CPUUID runTask() {

        // Stays empty if activateAdminSession throws, which makes the finally block take the
        // no-argument deactivation branch.
        String dleSessionId = "";
        // the closing log message depends on how the task ended
        String finishedMessage = STRINGS[1];

        try {
            // The flag is raised before the session opens and is cleared in finally whatever
            // happens, so other code never sees it stuck at true after this method.
            domainMigrateSvc.setDuringExportDomainTask(true);

            dleSessionId = versionIndependentInterface.activateAdminSession();

            TdLog.info(logger, STRINGS[3], taskLabel, domain.getName());
            doRun();
            finishedMessage = STRINGS[4];

        }  catch (Throwable e) {
            TdLog.error(logger, e, STRINGS[0], taskLabel, domain.getObjId());
            finishedMessage = STRINGS[2];
        } finally {
            domainMigrateSvc.setDuringExportDomainTask(false);
            // A null or empty session id from activation also leads to the no-argument
            // deactivation.
            if (dleSessionId != null && !dleSessionId.isEmpty()) {
                versionIndependentInterface.deactivateAdminSession(dleSessionId);
            } else {
                versionIndependentInterface.deactivateAdminSession();
            }
            TdLog.info(logger, finishedMessage, taskLabel, domain.getName());
        }

        return taskId;
    }

    /**
     * Check permissions to export the domain task is about to start execution.
     * @throws ValidationException by invoking {@link VersionIndependentInterface#permissionsCheckForExportDomain(DomainBase)}
     */
    public void checkPermissions() throws ValidationException {
        // Logs the domain and delegates; a ValidationException from the check reaches the caller
        // unchanged.
        TdLog.info(STRINGS[43], domain.getObjId(), domain.getName());
        versionIndependentInterface.permissionsCheckForExportDomain(domain);
    }

    /**
     * Main task method. It is invoked by {@link #runTask()}.
     * This method does:
     *
     * <ul>
     *   <li>validate the output file name</li>
     *   <li>create a directory holding the data files</li>
     *   <li>retrieve a list of domains to be exported</li>
     *   <li>write the domains, upgrade rules data and extra data to output directory</li>
     *   <li>create meta data file</li>
     *   <li>for each domain in the list, start a task which exports this domain</li>
     *   <li>wait for all started subtasks</li>
     *   <li>cleanup</li>
     * </ul>
     *
     */
    private void doRun() {
        UpgradeFileUtils.createDebugLogsLocationFile(STRINGS[18]);
        // The domain id and the stopwatch start are set before the try, so the failure path can
        // always stop the watch and report against this domain.
        exportEvent.setDomainId(domain.getObjId().toString());
        exportEvent.startStopWatch();
        // the closing log message depends on how the export ended
        String finishedMessage = STRINGS[16];

        try {
            exportEvent.setMachineId( versionIndependentInterface.getCurrentMdsId().toString() );
            exportEvent.setMigrateArgs("");
            // Progress is reported as 10 before validation. waitForAllSubTasksToFinish also floors
            // its reports at 10, so the reported progress does not drop below this.
            versionIndependentInterface.updateTask(taskId, TaskNotificationStatus.INPROGRESS, 10, operationName + " " + domain.getName());
            // Validation runs before the working directory is created, so a rejected file name
            // leaves nothing on disk from this method.
            validatingExportDomain();

            // The working directory is derived from the output file's parent path.
            final String tempDataOutputDirName = getOutputDirName();

            UpgradeFileUtils.createDirectoryIfDoesNotExist(tempDataOutputDirName);

            domainsToExport = getDomainsToExport();

            // The manager must be initialized with the subclass's subtask count, directory and
            // file before any startDomainTask call below.
            taskListManager.init(getNumOfSubTask(),
                    tempDataOutputDirName, outputFileName, taskHandler, taskId, false, targetVersion);

            setBeansForTaskHandler();
            upgradeStatsUtils.collectInitUpgradeData(targetVersion, false);
            exportDomains(tempDataOutputDirName, domainsToExport);

            exportUpgradeRulesData(tempDataOutputDirName, ObjectsConstants.Domains.SYSTEM_DOMAIN);

            exportExtraData(tempDataOutputDirName);

            createMetaDataFile(tempDataOutputDirName);

            // localDomains counts only LOCALDOMAIN entries, while taskNum counts every domain
            // starting from 1. For example, domains [local A, other B, local C] give tasks 1, 2
            // and 3, an id list of three entries, and localDomains = 2.
            int localDomains = 0;
            int taskNum = 0;
            List<String> domainListToUpgrade = new ArrayList<>();
            for (DomainBase domain : domainsToExport) {
                if (domain.getDomainType() == DomainType.LOCALDOMAIN) {
                    localDomains++;
                }
                domainListToUpgrade.add(domain.getObjId().toString());
                taskNum++;
                taskListManager.startDomainTask(taskNum, domain, taskId);

                TdLog.info(STRINGS[9], domain.getObjId());

            }
            // Statistics are recorded only when the utility exists and already holds an
            // all-domains record.
            if (upgradeStatsUtils != null && upgradeStatsUtils.getUpgradeStatsAllDomains() != null) {
                UpgradeStatsData upgradeStatsData = upgradeStatsUtils.getUpgradeStatsAllDomains();
                upgradeStatsData.setDomainListExport(domainListToUpgrade);
                upgradeStatsData.setDomainNum(localDomains);
            }

            // Returns only after the manager reports at least 96, or throws if the sleeping thread
            // is interrupted; the interruption is then handled as a failure by the catch below.
            waitForAllSubTasksToFinish();
            versionIndependentInterface.deactivateAdminSession(getOriginDleSessionId());
            versionIndependentInterface.sendLogToTracker(taskLabel, domain.getName(), STRINGS[10], null);
            // After success the output file is made readable by owner and group only.
            UpgradeFileUtils.setPermissionsForFile(outputFileName, new PosixFilePermission[] {PosixFilePermission.OWNER_READ, PosixFilePermission.GROUP_READ});
            exportEvent.endStopWatch();
            exportEvent.setOperationSucceeded(true);
            exportEvent.setOutputFileSize(UpgradeFileUtils.fileSizeInMB(outputFileName));
            finishedMessage = STRINGS[17];

        } catch (Throwable e) {
            TdLog.error(logger, e, STRINGS[11], taskLabel, domain.getObjId());
            exportEvent.endStopWatch();
            exportEvent.setOperationSucceeded(false);
            exportEvent.setErrorCode(CPDiagDomainImportExportEvent.ErrorCode.EXPORT_DOMAIN_FAILED.getVal());
            ExportImportDomainTaskDetails taskDetails = new ExportImportDomainTaskDetails();
            taskDetails.setTaskNotification(taskId);
            taskDetails.setStatusCode(TaskNotificationStatus.FAILED);
            taskDetails.setStatusDescription(e.getMessage());

            versionIndependentInterface.updateTaskAndTaskDetails(taskId, TaskNotificationStatus.FAILED, 100, taskLabel + STRINGS[14] + e.getMessage(), taskDetails);

            versionIndependentInterface.deactivateAdminSession(getOriginDleSessionId());
            versionIndependentInterface.sendLogToTracker(taskLabel, domain.getName(), STRINGS[13], taskLabel + STRINGS[12] + e.getMessage());
            finishedMessage = STRINGS[15];
        } finally {
            // Runs on both paths: the event is written out and the subclass cleanup receives the
            // domain's checkpoint id.
            versionIndependentInterface.dumpObjToXml(exportEvent);
            TdLog.info(logger, finishedMessage);
            finallyExportDomain(taskId, domain.getCheckPointObjId());
        }
    }

    protected abstract void setBeansForTaskHandler();

    protected abstract void createMetaDataFile(String tempDataOutputDirName) throws IOException;

    /**
     * Logs the working directory, the output file and its parent path, then writes the domain's
     * extra data into the working directory.
     */
    protected void exportExtraData(String tempDataOutputDirName) {
        TdLog.info(STRINGS[19], tempDataOutputDirName, outputFileName, FilenameUtils.getFullPath(outputFileName));
        migrateExtraDataSvc.exportExtraData(tempDataOutputDirName, domain.getObjId(), STRINGS[20], null);
    }

    protected abstract int getNumOfSubTask();

    protected abstract List<DomainBase> getDomainsToExport() throws ObjectNotFoundException;

    protected abstract void finallyExportDomain(CPUUID taskId, CPUUID targetId);

    /**
     * @return the output directory which will contain the export data files.
     */
    protected String getOutputDirName() {
        // Uses only the directory part of outputFileName.
        return UpgradeFileUtils.getOutputDirName(FilenameUtils.getFullPath(outputFileName));
    }

    protected void validatingExportDomain() throws ObjectNotFoundException { // validating output file name
        // The name must end with a fixed suffix, and an existing file is rejected so a previous
        // export is never overwritten. Both checks throw CpmGeneralException.
        if (! outputFileName.endsWith(STRINGS[49])) {
            throw new CpmGeneralException(STRINGS[47],
                    null, STRINGS[46] + taskLabel + STRINGS[45]);
        }
        if ((new File(outputFileName)).exists()) {
            throw new CpmGeneralException(STRINGS[44], null,
                    String.format(STRINGS[48],
                            outputFileName));
        }
    }

    private void waitForAllSubTasksToFinish() throws InterruptedException {
        // Polls every ten seconds until the manager's progress reaches 96.
        while (taskListManager.taskProgress(taskId) < 96) {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                TdLog.error(logger, e, STRINGS[7], taskLabel);
                throw e;
            }
            // Progress is read again after the sleep and raised to at least 10. For example, a raw
            // value of 5 is reported as 10, while a value of 96 or more skips the update and ends
            // the loop at the next check.
            int taskProgress = Math.max((int)(taskListManager.taskProgress(taskId)), 10);
            TdLog.info(logger, STRINGS[8], operationName,  domain.getObjId(), taskId, taskProgress);
            if (taskProgress < 96) {
                String taskMsg = operationName + " " + domain.getName();
                // A report-path suffix is added to the message only when the stats utility exists
                // and says the message should carry it.
                String progressEndmsg = upgradeStatsUtils != null && upgradeStatsUtils.shouldAddReportPath(taskMsg) ?
                        upgradeStatsUtils.getProgressReportPathMessage(taskMsg) : "";
                taskMsg += progressEndmsg;
                versionIndependentInterface.updateTask(taskId, TaskNotificationStatus.INPROGRESS, taskProgress, taskMsg);
            }
        }

    }

    /**
     * Writes the whole domain list as a single export file named after DomainBase's canonical name
     * plus a suffix, inside the working directory.
     */
    private void exportDomains(String tempOutputDirName, List<DomainBase> domainsToExport) throws IOException {
        new ExportFileUtils(DomainBase.class.getCanonicalName() + STRINGS[39], tempOutputDirName)
                .init()
                .writeExportObjects(domainsToExport, false, DomainBase.class, false);
    }

    /**
     * Loads the object and casts it to DomainBase. If it is not found, the failure is asserted and
     * the same exception is rethrown, so callers still see ObjectNotFoundException.
     */
    protected DomainBase getDomainBaseForDomainId(CPUUID checkPointObjdId) throws ObjectNotFoundException {
        DomainBase domainBase = null;
        try {
            domainBase = (DomainBase) versionIndependentInterface.getObject(checkPointObjdId);
        } catch (ObjectNotFoundException e) {
            CpAssert.fail(e, STRINGS[50] + ObjectsConstants.Domains.SYSTEM_DOMAIN);
            throw e;
        }
        return domainBase;
    }

    @Transactional
    private void exportUpgradeRulesData(String tempOutputDirName, CPUUID checkPointObjdId) throws IOException {
        List<UpgradeRuleData> upgradeRuleDataList = migrateUtilsSvc.getAllUpgradeRulesData(checkPointObjdId);

        new ExportFileUtils(UpgradeRuleData.class.getCanonicalName() + STRINGS[42], tempOutputDirName)
                .init()
                .writeExportObjects(upgradeRuleDataList, false, UpgradeRuleData.class, false);
    }

    /**
     * Returns domain.getDomainId(), which need not be the same value as the object id used
     * elsewhere in this class.
     */
    public CPUUID getDomainId() {
        return domain.getDomainId();
    }

    /**
     * Returns the display name, whereas the log messages and file names in this class use
     * getName().
     */
    public String getDomainName() {
        return domain.getDisplayName();
    }

    /**
     * XORs the single character with 4 when the input has exactly one character; longer input
     * comes back unchanged as a fresh array.
     */
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 4;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key picked by its position modulo five, so the keys
     * repeat every five characters. The result is interned, so equal results share one String
     * instance.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 4;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
