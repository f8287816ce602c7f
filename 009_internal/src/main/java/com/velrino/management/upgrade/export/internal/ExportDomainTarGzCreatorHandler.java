/*
 * Exports a set of domains and packs the result into a tar.gz file. The constructors capture the
 * shared request, the executor and the ids of all requested domains. startDomainTask is called
 * once per domain: it builds a per-domain request, picks one of four task types and hands the task
 * to the executor. When the tasks report back, completeTask archives the output directory and
 * updates the task status and statistics. On every path it then gathers report and log files,
 * cleans the directory and publishes a completion notification. setUpgradeStatsUtils must be
 * called before startDomainTask and completeTask, because both dereference it.
 */
package com.velrino.management.upgrade.export.internal;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.StopWatch;
import com.velrino.management.coresvc.ngm_api.ExportImportDomainTaskDetails;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotificationStatus;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.InterBeanMigrationCompletedNotification;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.UpgradeCpdiagHandler;
import com.velrino.management.upgrade.common.UpgradeFileUtils;
import com.velrino.management.upgrade.common.UpgradeStatsUtils;
import com.velrino.management.upgrade.export.internal.tasks.ExportDomainTask;
import com.velrino.management.upgrade.export.internal.tasks.ExportPartialDomainTask;
import com.velrino.management.upgrade.export.internal.tasks.ExportPartialSystemDomainPerSMCBackupTask;
import com.velrino.management.upgrade.export.internal.tasks.ExportPartialSystemDomainTask;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;

import java.util.ArrayList;
import java.util.List;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Starts an export task for each requested domain and, once the tasks are completed,
 * packs the output directory into a tar.gz file.
 */
public class ExportDomainTarGzCreatorHandler implements TaskHandler {
    /**
     * Template request; its revisions, class filters and helpers are copied into each per-domain
     * request.
     */
    private ExportDomainTaskRequest exportRequest;
    private VersionIndependentInterface versionIndependentInterface;
    private CPUUID completionId;
    private ThreadPoolTaskExecutor taskExecutor;
    private String outputFileName;
    private String tarGzPath;
    /**
     * When true, a successful completion stores task details with the archive path, and the
     * backup-specific status texts are used.
     */
    private boolean domainBackup;
    /**
     * Selects the SMC backup task for the system domain and the partial export for local domains.
     */
    private boolean smcBackup;
    private MigrateExtraDataSvc migrateExtraDataSvc;
    private UpgradeTaskListManager upgradeTaskListManager;
    /**
     * Ids of all requested domains; the partial tasks receive this full list rather than only
     * their own domain.
     */
    private List<CPUUID> domainIds;
    private String targetVersion;
    private UpgradeStatsUtils upgradeStatsUtils;
    private UpgradeCpdiagHandler upgradeCpdiagHandler;
    /**
     * Last text built by getFinalDescription; the final steps of completeTask read it to decide
     * whether to add the report path comment.
     */
    private String description = "";

    /**
     * Log and status texts looked up by index in completeTask; each entry is produced once at
     * class load through toXorChars and xorDecode.
     */
    private static final String[] messages = { 
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))
    };

    /**
     * domainBases must be non-null, and only each element's object id is kept. targetVersion and
     * the cpdiag handler are read once from the request here.
     */
    public ExportDomainTarGzCreatorHandler(VersionIndependentInterface versionIndependentInterface,
                                           boolean domainBackup,
                                           boolean smcBackup,
                                           ExportDomainTaskRequest request,
                                           CPUUID completionId,
                                           ThreadPoolTaskExecutor taskExecutor,
                                           String outputFileName,
                                           String tarGzPath,
                                           MigrateExtraDataSvc migrateExtraDataSvc,
                                           UpgradeTaskListManager upgradeTaskListManager,
                                           List<DomainBase> domainBases) {
        this.versionIndependentInterface = versionIndependentInterface;
        this.domainBackup = domainBackup;
        this.smcBackup = smcBackup;

        this.exportRequest = request;
        this.completionId = completionId;
        this.taskExecutor = taskExecutor;
        this.outputFileName = outputFileName;
        this.tarGzPath = tarGzPath;
        this.migrateExtraDataSvc = migrateExtraDataSvc;
        this.upgradeTaskListManager = upgradeTaskListManager;
        domainIds = new ArrayList<>(domainBases.size());
        for (DomainBase domainBase : domainBases) {
            domainIds.add(domainBase.getObjId());
        }
        this.targetVersion = request.getTargetVersion();
        this.upgradeCpdiagHandler = request.getUpgradeCpdiagHandler();
    }

    /**
     * Same as the other constructor, but it fixes domainBackup to true and smcBackup to false.
     */
    public ExportDomainTarGzCreatorHandler(VersionIndependentInterface versionIndependentInterface,
                                           ExportDomainTaskRequest request,
                                           CPUUID completionId,
                                           ThreadPoolTaskExecutor taskExecutor,
                                           String outputFileName,
                                           String tarGzPath,
                                           MigrateExtraDataSvc migrateExtraDataSvc,
                                           UpgradeTaskListManager upgradeTaskListManager,
                                           List<DomainBase> domainBases) {
        this.versionIndependentInterface = versionIndependentInterface;
        this.domainBackup = true;
        this.smcBackup = false;
        this.exportRequest = request;
        this.completionId = completionId;
        this.taskExecutor = taskExecutor;
        this.outputFileName = outputFileName;
        this.tarGzPath = tarGzPath;
        this.migrateExtraDataSvc = migrateExtraDataSvc;
        this.upgradeTaskListManager = upgradeTaskListManager;
        domainIds = new ArrayList<>(domainBases.size());
        for (DomainBase domainBase : domainBases) {
            domainIds.add(domainBase.getObjId());
        }
        this.targetVersion = request.getTargetVersion();
        this.upgradeCpdiagHandler = request.getUpgradeCpdiagHandler();
    }

    @Override
    public void startDomainTask(DomainBase domain, CPUUID taskCompletionId, String baseOutputDir){
         // A fresh id for each call, so every domain task has its own task id while sharing the
         // completion id, output file name and base directory.
         CPUUID taskId = CPUUID.randomCPUUID();
        final ExportDomainTaskRequest exportDomainTaskRequest = new ExportDomainTaskRequest();
        // upgradeStatsUtils is dereferenced inside this chain, so it must already be set when a
        // domain task starts.
        exportDomainTaskRequest
                .setDomain(domain)
                .setFromRevision(exportRequest.getFromRevision())
                .setToRevision(exportRequest.getToRevision())
                .setFullExport(exportRequest.isFullExport())
                .setTaskCompletionId(taskCompletionId)
                .setOutputFileName(outputFileName)
                .setBaseOutputDir(baseOutputDir)
                .setExclusionClasses(exportRequest.getExclusionClasses())
                .setCandidateClasses(exportRequest.getCandidateClasses())
                .setUpgradeTaskListManager(upgradeTaskListManager)
                .setUpgradeExportDiffFiler(exportRequest.getUpgradeExportDiffFiler())
                .setMigrateExtraDataSvc(migrateExtraDataSvc)
                .setWorkSessionUtils(exportRequest.getWorkSessionUtils())
                .setIpsFlowManager(exportRequest.getIpsFlowManager())
                .setLastRevision(exportRequest.isLastRevision())
                .setSuppressTask(true)
                .setUpgradeCpdiagHandler(upgradeCpdiagHandler)
                .setGenerateUpgradeReportTimerTask(upgradeStatsUtils.getGenerateUpgradeReportTimerTask())
                .setApplicationContext(exportRequest.getApplicationContext())
                .setTaskExecutor(taskExecutor)
                .setUpgradeStatsUtils(upgradeStatsUtils)
                .setTargetVersion(targetVersion)
                .setTaskId(taskId)
                .setMigrateArgs(exportRequest.getMigrateArgs())
                .setTarGzPath(exportRequest.getTarGzPath())
                .setVersionIndependentInterface(versionIndependentInterface)
                .setMigrateUtils(exportRequest.getMigrateUtils());


        // Task selection: the system domain with smcBackup gets
        // ExportPartialSystemDomainPerSMCBackupTask, and the system domain without it gets
        // ExportPartialSystemDomainTask. A local domain with smcBackup gets
        // ExportPartialDomainTask, and every other case gets ExportDomainTask.
        if (domain.getObjId().equals(ObjectsConstants.Domains.SYSTEM_DOMAIN)) {
            if (smcBackup) {
                exportDataFromSystemForSMCBackup(exportDomainTaskRequest, domainIds);
            } else {
                exportDataFromSystemForDomains(exportDomainTaskRequest, domainIds);
            }
        } else if (smcBackup && domain.getDomainType().equals(DomainType.LOCALDOMAIN)) {
            ExportPartialDomainTaskRequest taskRequest = new ExportPartialDomainTaskRequest(exportDomainTaskRequest, domainIds);
            ExportPartialDomainTask exportDomainTask = new ExportPartialDomainTask();
            exportDomainTask.init(taskRequest);
            taskExecutor.execute(exportDomainTask);
        } else {
            ExportDomainTask exportDomainTask = new ExportDomainTask();
            exportDomainTask.init(exportDomainTaskRequest);
            taskExecutor.execute(exportDomainTask);
        }
    }

    @Override
    public int getMaxTasksNumberToRun() {
        return  5;
    }

    /**
     * Both system helpers wrap the per-domain request with all requested domain ids; they differ
     * only in the concrete task class they create.
     */
    private void exportDataFromSystemForDomains(ExportDomainTaskRequest exportDomainTaskRequest, List<CPUUID> domainIds) {
        ExportPartialDomainTaskRequest taskRequest = new ExportPartialDomainTaskRequest(exportDomainTaskRequest, domainIds);

        ExportPartialSystemDomainTask exportDomainTask = new ExportPartialSystemDomainTask();
        exportDomainTask.init(taskRequest);
        taskExecutor.execute(exportDomainTask);
    }

    private void exportDataFromSystemForSMCBackup(ExportDomainTaskRequest exportDomainTaskRequest, List<CPUUID> domainIds) {
        ExportPartialDomainTaskRequest taskRequest = new ExportPartialDomainTaskRequest(exportDomainTaskRequest, domainIds);

        ExportPartialSystemDomainTask exportDomainTask = new ExportPartialSystemDomainPerSMCBackupTask();
        exportDomainTask.init(taskRequest);
        taskExecutor.execute(exportDomainTask);
    }

    @Override
    public void completeTask(TasksCompletionNotification tasksCompletionNotification) {
        // Statistics extra data is written first, based on the status the tasks reported, before
        // the archive step has run or could fail.
        upgradeStatsUtils.createUpgradeStatisticsExtraData(tasksCompletionNotification.getStatus().equals(ExportTaskStatus.SUCCESS), tasksCompletionNotification.getOutputDirectory(), migrateExtraDataSvc);

        StopWatch sw = new StopWatch();
        sw.start();
        // Prefix for every status text: a default value, replaced by a backup or a non-backup
        // variant when domainBackup is set.
        String exportTaskType = messages[5];
        if (domainBackup) {
            if (exportRequest.isBackupTask()) {
                exportTaskType = messages[16];
            } else {
                exportTaskType = messages[20];
            }
        }


        // The inner try turns any Exception from archiving or task updates into a FAILURE status,
        // a FAILED task and a RuntimeException. The outer catch receives that exception, or any
        // Error, runs the same final steps as the normal path and rethrows.
        try {
            try {
                if (tasksCompletionNotification.getStatus().equals(ExportTaskStatus.SUCCESS)) {
                    TdLog.info(exportTaskType+messages[3],
                            tasksCompletionNotification.getDomainId(), tasksCompletionNotification.getOutputFileName());
                    // The archive is built from the notification's output directory and written to
                    // the output file name it carries.
                    UpgradeFileUtils.createTarGz(tasksCompletionNotification.getOutputDirectory(), tasksCompletionNotification.getOutputFileName());

                    if (domainBackup) {
                        ExportImportDomainTaskDetails exportImportDomainTaskDetails = new ExportImportDomainTaskDetails();
                        exportImportDomainTaskDetails.setFilePath(tasksCompletionNotification.getOutputFileName());
                        exportImportDomainTaskDetails.setTaskNotification(tasksCompletionNotification.getTaskId());
                        exportImportDomainTaskDetails.setStatusCode(TaskNotificationStatus.SUCCEEDED);
                        exportImportDomainTaskDetails.setStatusDescription(messages[9]);
                        // Both success branches report 100 percent; getFinalDescription may append
                        // the report path and stores the text for the final steps.
                        versionIndependentInterface.updateTaskAndTaskDetails(tasksCompletionNotification.getTaskId(), TaskNotificationStatus.SUCCEEDED, 100, getFinalDescription(exportTaskType+messages[19]), exportImportDomainTaskDetails);
                    } else {
                        versionIndependentInterface.updateTask(tasksCompletionNotification.getTaskId(), TaskNotificationStatus.SUCCEEDED, 100, getFinalDescription(exportTaskType+messages[6]));
                    }
                    upgradeStatsUtils.finishFinalizeExport(true);
                } else {
                    TdLog.error(messages[15], tasksCompletionNotification.getDomainId());
                    // The aggregate statistics description is set only when the stats object and
                    // its all-domains record both exist.
                    if (upgradeStatsUtils != null && upgradeStatsUtils.getUpgradeStatsAllDomains() != null) {
                        upgradeStatsUtils.getUpgradeStatsAllDomains().setDescription(exportTaskType+messages[7]);
                    }
                    versionIndependentInterface.updateTask(tasksCompletionNotification.getTaskId(), TaskNotificationStatus.FAILED, 100, getFinalDescription(exportTaskType+messages[12]));
                }
            } catch (Exception e){
                // Setting FAILURE here makes the later success checks false, so log collection and
                // the completion log treat this run as failed.
                tasksCompletionNotification.setStatus(ExportTaskStatus.FAILURE);
                TdLog.error(messages[1],
                        tasksCompletionNotification.getOutputDirectory(), tasksCompletionNotification.getOutputFileName(),
                        e.getMessage());
                e.printStackTrace();
                // This local variable shadows the description field; the task text built from it
                // is still stored in the field by getFinalDescription below.
                String description = messages[11] +
                        tasksCompletionNotification.getOutputDirectory() + messages[13] +
                        tasksCompletionNotification.getOutputFileName() + messages[8] +
                        e.getMessage();
                if (upgradeStatsUtils != null && upgradeStatsUtils.getUpgradeStatsAllDomains() != null) {
                    upgradeStatsUtils.getUpgradeStatsAllDomains().setDescription(description);
                }

                upgradeStatsUtils.finishFinalizeExport(false);

                // Mark the task as failed before propagating the error
                versionIndependentInterface.updateTask(tasksCompletionNotification.getTaskId(), TaskNotificationStatus.FAILED, 100, getFinalDescription(exportTaskType+messages[2]+description));
                // The thrown exception carries the same description, so callers see the directory,
                // the file name and the cause.
                throw new RuntimeException(description);
            }
        } catch (Throwable t) {
            if (upgradeStatsUtils != null) {
                String reportPath = upgradeStatsUtils.collectUpgradeDataAfterExport(tasksCompletionNotification.getStatus().equals(ExportTaskStatus.SUCCESS), upgradeCpdiagHandler);
                // description here is the field, because the local from the inner catch is out of
                // scope; it holds the text last passed through getFinalDescription.
                if (upgradeStatsUtils.shouldAddReportPath(description)) {
                    versionIndependentInterface.updateTaskComments(tasksCompletionNotification.getTaskId(), upgradeStatsUtils.getFinalReportPathMessage(reportPath, description), false);
                }
            }

            sw.stop();
            boolean success = tasksCompletionNotification.getStatus().equals(ExportTaskStatus.SUCCESS);
            if(success){
                TdLog.info(messages[4],
                        tasksCompletionNotification.getOutputFileName(), sw);
            }

            // Cleanup, log collection and the completion notification run on this exception path
            // as well; it uses its own set of log texts.
            UpgradeFileUtils.cleanDirectory(tasksCompletionNotification.getOutputDirectory());
            UpgradeFileUtils.collectLogFiles(messages[18], targetVersion, success);
            TdLog.info(messages[10]);
            versionIndependentInterface.publish(new InterBeanMigrationCompletedNotification(tasksCompletionNotification.getTaskId()));
            // Rethrows the original Throwable after the final steps, so the code below runs only
            // when no exception escaped.
            throw t;
        }

        // Same final steps as the catch block, for the path where no exception was thrown, whether
        // the tasks reported success or failure.
        if (upgradeStatsUtils != null) {
            String reportPath = upgradeStatsUtils.collectUpgradeDataAfterExport(tasksCompletionNotification.getStatus().equals(ExportTaskStatus.SUCCESS), upgradeCpdiagHandler);
            if (upgradeStatsUtils.shouldAddReportPath(description)) {
                versionIndependentInterface.updateTaskComments(tasksCompletionNotification.getTaskId(), upgradeStatsUtils.getFinalReportPathMessage(reportPath, description), false);
            }
        }

        sw.stop();
        boolean success = tasksCompletionNotification.getStatus().equals(ExportTaskStatus.SUCCESS);
        if(success){
            TdLog.info(messages[0],
                    tasksCompletionNotification.getOutputFileName(), sw);
        }

        UpgradeFileUtils.cleanDirectory(tasksCompletionNotification.getOutputDirectory());
        UpgradeFileUtils.collectLogFiles(messages[14], targetVersion, success);
        TdLog.info(messages[17]);
        // Published last, after cleanup and log collection, so the output directory has already
        // been cleaned when the notification goes out.
        versionIndependentInterface.publish(new InterBeanMigrationCompletedNotification(tasksCompletionNotification.getTaskId()));

    }

    /**
     * Appends the report path message, with a null path, when upgradeStatsUtils asks for it. As a
     * side effect it records the result in the description field.
     */
    private String getFinalDescription(String description) {
        if (upgradeStatsUtils != null && upgradeStatsUtils.shouldAddReportPath(description)) {
            description += upgradeStatsUtils.getFinalReportPathMessage(null, description);
        }
        this.description = description;
        return description;
    }

    public void setUpgradeStatsUtils(UpgradeStatsUtils upgradeStatsUtils) {
        this.upgradeStatsUtils = upgradeStatsUtils;
    }

    public boolean isDomainBackup() {
        return domainBackup;
    }

    /**
     * For a one-character input only, XORs that character with 123 before xorDecode runs; other
     * inputs are returned unchanged.
     */
    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) chars[0] ^= (char)123;
        return chars;
    }

    /**
     * XORs each character in place with a key that cycles every five positions and interns the
     * resulting string.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0, n = chars.length; i < n; i++) {
            chars[i] ^= (char)((i % 5 == 0) ? 0x4 : (i % 5 == 1) ? 0x6C : (i % 5 == 2) ? 0x12 : (i % 5 == 3) ? 0xC : 0x7B);
        }
        return new String(chars).intern();
    }
}
