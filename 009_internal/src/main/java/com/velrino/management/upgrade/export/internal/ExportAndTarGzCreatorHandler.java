/*
 * Runs one domain export for an upgrade on a thread pool, then finalizes it. The constructor
 * copies every collaborator from an ExportTaskRequest. startDomainTask hands a full or partial
 * export task to the executor, and completeTask is later called with the outcome. Finalization
 * measures the produced archives, may pack the output directory into a tar.gz, records statistics,
 * reports progress and publishes a completion notification. export reads the stats helper
 * directly, so setUpgradeStatsUtils has to run before startDomainTask. Failures are kept in
 * errorMessage and failed, which finishExportTask turns into a FAILED update and, when
 * finalization itself threw, a RuntimeException.
 */
package com.velrino.management.upgrade.export.internal;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.StopWatch;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotificationStatus;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.upgrade.InterBeanMigrationCompletedNotification;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.IpsFlowManager;
import com.velrino.management.upgrade.common.MigrateUtils;
import com.velrino.management.upgrade.common.UpgradeCpdiagHandler;
import com.velrino.management.upgrade.common.UpgradeFileUtils;
import com.velrino.management.upgrade.common.UpgradeStatsUtils;
import com.velrino.management.upgrade.export.internal.tasks.ExportDomainTask;
import com.velrino.management.upgrade.export.internal.tasks.ExportPartialDomainTask;
import com.velrino.management.upgrade.export.internal.tasks.TarContents;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.itf.MigrateUtilsSvc;
import com.velrino.management.upgrade.objects.RequiredSpaceExtraData;
import com.velrino.management.upgrade.objects.RequiredSpaceInputExtraData;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class ExportAndTarGzCreatorHandler implements TaskHandler {

    /**
     * Reads from the static table further down. Static arrays are filled when the class loads,
     * before any instance field initializer runs, so this forward reference sees decoded values.
     */
    private final String label = encodedStrings[1];

    private String outputFileName;

    private VersionIndependentInterface versionIndependentInterface;

    private ThreadPoolTaskExecutor taskExecutor;

    private UpgradeTaskListManager upgradeTaskListManager;

    private ExclusionClasses exclusionClasses;

    private MigrateUtils migrateUtils;

    private MigrateExtraDataSvc migrateExtraDataSvc;

    /**
     * The empty set is only a default; the constructor always replaces it with the request's set.
     */
    private Set<Class<?>> candidateClasses = new HashSet<>();

    private MigrateUtilsSvc migrateUtilsSvc;

    private UpgradeExportDiffFiler upgradeExportDiffFiler;

    private ApplicationContext applicationContext;

    private WorkSessionUtils workSessionUtils;

    private String migrateArgs;

    private String targetVersion;

    private boolean lastRevision;

    private boolean doNotArchive;

    private UpgradeStatsUtils upgradeStatsUtils;

    private IpsFlowManager ipsFlowManager;

    private UpgradeCpdiagHandler upgradeCpdiagHandler;

    /**
     * Boxed flag that export unboxes in its partial-export condition, so it must be non-null by
     * the time a domain task starts.
     */
    private Boolean smcBackup;

    /**
     * Null or empty means success. completeTask sets it on a failed status or on an exception;
     * finishExportTask uses it to choose SUCCEEDED or FAILED, and it is copied into the all-domain
     * statistics description.
     */
    private String errorMessage;

    /**
     * Set only when finalization threw. It makes finishExportTask throw after the final task
     * update. A failed status without an exception is reported as FAILED but does not throw.
     */
    private boolean failed = false;

    /**
     * Stored by completeTask so that finishExportTask can read the task id after the finally
     * block.
     */
    TasksCompletionNotification completion;
    ExportTaskRequest request;

    public ExportAndTarGzCreatorHandler(ExportTaskRequest exportTaskRequest) {
        request = exportTaskRequest;
        outputFileName = exportTaskRequest.getOutputFileName();
        candidateClasses = exportTaskRequest.getCandidateClasses();
        versionIndependentInterface = exportTaskRequest.getVersionIndependentInterface();
        upgradeTaskListManager = exportTaskRequest.getUpgradeTaskListManager();
        migrateExtraDataSvc = exportTaskRequest.getMigrateExtraDataSvc();
        migrateUtils = exportTaskRequest.getMigrateUtils();
        upgradeCpdiagHandler = exportTaskRequest.getUpgradeCpdiagHandler();
        migrateUtilsSvc = exportTaskRequest.getMigrateUtilsSvc();
        taskExecutor = exportTaskRequest.getTaskExecutor();
        exclusionClasses = exportTaskRequest.getExclusionClasses();
        upgradeExportDiffFiler = exportTaskRequest.getUpgradeExportDiffFiler();
        applicationContext = exportTaskRequest.getApplicationContext();
        workSessionUtils = exportTaskRequest.getWorkSessionUtils();
        migrateArgs = exportTaskRequest.getMigrateArgs();
        lastRevision = exportTaskRequest.isLastRevision();
        targetVersion = exportTaskRequest.getTargetVersion();
        doNotArchive = exportTaskRequest.isDoNotArchive();
        ipsFlowManager = exportTaskRequest.getIpsFlowManager();
        smcBackup = exportTaskRequest.getIsSmcBackup();
    }

    @Override
    public void startDomainTask(DomainBase domainBase, CPUUID taskId, String baseOutputDir) {
        // Full export with no revision bounds; the caller's task id becomes the completion id that
        // the executed task reports back with.
        export(domainBase,null, null, true, baseOutputDir, taskId);
    }

    @Override
    public int getMaxTasksNumberToRun() {
        // The per-handler concurrency limit is looked up in the request under a constant key from
        // the string table.
        return request.getMaxTasksNumberToRun(encodedStrings[0]);
    }

    /**
     * Adds the size that tarContent reports for entries under prefix to the running total for
     * section. Example: the section holds 100 and getDirSize returns 40, so 140 is stored.
     * SizeCollector calls this once per archive for each section, so totals add up across
     * archives.
     */
    final void updateSizing(ConcurrentSkipListMap<String, Long> sizing, TarContents tarContent, String section, String prefix) {
        long curSize = sizing.getOrDefault(section, 0L);

        long addit = tarContent.getDirSize(prefix, 0L);
        TdLog.debug(encodedStrings[33], section, curSize, addit, prefix);

        sizing.put(section, curSize + addit);
    }

    /**
     * Builds the required-space record for outputDir: the recursive size of the whole directory,
     * the summed file sizes of matching archives found by Files.find, per-section entry sizes, and
     * a derived estimate. All of it is written as extra data through migrateExtraDataSvc.
     */
    private void exportSizingData(String outputDir) {
        TdLog.debug(encodedStrings[35]);

        ConcurrentSkipListMap<String, Long> sizing = new ConcurrentSkipListMap<>();
        // A one-element array, so that SizeCollector can add to the total; a local long could not
        // be changed from another object.
        long[] totalCompressedSize = {0};
        long totalUncompressedSize = 0;
        Path outputDirPath = Paths.get(outputDir);
        try {
            // Recursive sum of every file under the directory, which includes the archives that
            // are measured again below.
            totalUncompressedSize = FileUtils.sizeOfDirectory(outputDirPath.toFile());

            // Max depth 1 visits the directory and its direct children. Each path accepted by
            // SuffixPredicate goes to SizeCollector, which fills totalCompressedSize and the
            // sizing map.
            Files.find(outputDirPath, 1, new SuffixPredicate(this)).forEach(new SizeCollector(this, totalCompressedSize, sizing));

        } catch (IOException e) {
            // On an IOException the values gathered so far are still exported, so totals may be
            // partial or zero.
            TdLog.warn(encodedStrings[38], e);
        }
        sizing.put(encodedStrings[36], totalUncompressedSize);
        TdLog.debug(encodedStrings[37], totalUncompressedSize);

        // Estimate from the difference times three. Example: 1000 bytes in the directory and 400
        // in matching archives give (1000 - 400) * 3 = 1800.
        long totalSize = (totalUncompressedSize - totalCompressedSize[0]) * 3;
        TdLog.debug(encodedStrings[40], totalSize);
        sizing.put(encodedStrings[39], totalSize);

        RequiredSpaceExtraData requiredSpaceExtraData = new RequiredSpaceExtraData();
        requiredSpaceExtraData.setData(sizing);
        migrateExtraDataSvc.exportExtraData(outputDir,null, encodedStrings[34], new RequiredSpaceInputExtraData(requiredSpaceExtraData));
    }

    @Override
    public void completeTask(TasksCompletionNotification completionNotification) {
        this.completion = completionNotification;
        // Statistics extra data is written first, with the success flag, before any sizing or
        // archiving.
        upgradeStatsUtils.createUpgradeStatisticsExtraData(completion.getStatus().equals(ExportTaskStatus.SUCCESS), this.completion.getOutputDirectory(), migrateExtraDataSvc);
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try {
            if (completion.getStatus().equals(ExportTaskStatus.SUCCESS)) {
                // Sizing is measured before the directory is packed. When doNotArchive is set, no
                // tar.gz is made and the directory is left for the caller.
                exportSizingData(completion.getOutputDirectory());
                TdLog.info(encodedStrings[15], completion.getDomainId(), completion.getOutputFileName());
                if (!completion.isDoNotArchive()) {
                    UpgradeFileUtils.createTarGz(completion.getOutputDirectory(), completion.getOutputFileName());
                }
                upgradeStatsUtils.finishFinalizeExport(true);
            } else {
                TdLog.error(encodedStrings[22], completionNotification.getDomainId());
                // Falls back to a fixed text when the notification has no comments, so
                // errorMessage is never empty here and the task ends as FAILED.
                errorMessage = StringUtils.isEmpty(completionNotification.getComments()) ? encodedStrings[29] : completionNotification.getComments();
            }
        } catch (Exception e) {
            // Setting the status to FAILURE makes every later success check in the finally block
            // take the failure path. The success log is skipped, and both
            // collectUpgradeDataAfterExport and collectLogFiles receive false.
            completion.setStatus(ExportTaskStatus.FAILURE);
            TdLog.error(encodedStrings[10], completion.getOutputDirectory(), completion.getOutputFileName(), e.getMessage());
            e.printStackTrace();
            // The message combines the output directory, the archive name and the exception
            // message, joined by table constants.
            errorMessage = new StringBuilder(encodedStrings[11]).append(completion.getOutputDirectory()).append(encodedStrings[23]).append(completion.getOutputFileName()).append(encodedStrings[9]).append(e.getMessage()).toString();
            failed = true;
            upgradeStatsUtils.finishFinalizeExport(false);
        } finally {

            // The description is overwritten only when there is an error to report.
            if (upgradeStatsUtils != null && upgradeStatsUtils.getUpgradeStatsAllDomains() != null && !Strings.isNullOrEmpty(errorMessage)) {
                upgradeStatsUtils.getUpgradeStatsAllDomains().setDescription(errorMessage);
            }

            String upgradeReportPath = null;
            if (upgradeStatsUtils != null) {
                // The report path returned here is passed on to the final task message in
                // finishExportTask.
                upgradeReportPath = upgradeStatsUtils.collectUpgradeDataAfterExport(completion.getStatus().equals(ExportTaskStatus.SUCCESS), upgradeCpdiagHandler);
            }
            stopWatch.stop();

            boolean success = completion.getStatus().equals(ExportTaskStatus.SUCCESS);
            if (success) {
                TdLog.info(encodedStrings[6], completion.getOutputFileName(), stopWatch);
            }
            if (versionIndependentInterface != null) {
                TdLog.info(encodedStrings[27], completion.getTaskId());
                String resultDescription = encodedStrings[31];
                // The report-path suffix is added only when the stats helper accepts this
                // description; otherwise the suffix is empty.
                String finalResultDescription = resultDescription + ((upgradeStatsUtils != null && upgradeStatsUtils.shouldAddReportPath(resultDescription)) ? upgradeStatsUtils.getProgressReportPathMessage(resultDescription) : StringUtils.EMPTY);
                // Progress stops at 98 here; finishExportTask sends 100 with the final status.
                versionIndependentInterface.updateTask(completion.getTaskId(), TaskNotificationStatus.INPROGRESS, 98, finalResultDescription);
            }

            // The working directory is cleaned only when an archive was produced, so with
            // doNotArchive the exported files remain.
            if (!completion.isDoNotArchive()) {
                UpgradeFileUtils.cleanDirectory(completion.getOutputDirectory());
            }
            UpgradeFileUtils.collectLogFiles(encodedStrings[19], targetVersion, success);
            // Three system properties named by table entries are cleared on both success and
            // failure.
            System.clearProperty(encodedStrings[25]);
            System.clearProperty(encodedStrings[18]);
            System.clearProperty(encodedStrings[21]);
            TdLog.info(encodedStrings[14]);

            // The notification is published before finishExportTask, whose possible throw
            // therefore does not stop publication.
            versionIndependentInterface.publish(new InterBeanMigrationCompletedNotification(completion.getTaskId()));
            finishExportTask(upgradeReportPath);

        }
    }

    /**
     * Sends the closing 100% update, with the error text or a fixed success text plus an optional
     * report path. The status is chosen by whether errorMessage is empty, and the method then
     * throws if finalization had raised an exception.
     */
    private void finishExportTask(String upgradeReportPath) {
        TdLog.info(encodedStrings[41], errorMessage);
        String description = StringUtils.isEmpty(errorMessage) ? encodedStrings[42] : errorMessage;
        String resultDescription = description + ((upgradeStatsUtils != null && upgradeStatsUtils.shouldAddReportPath(description)) ? upgradeStatsUtils.getFinalReportPathMessage(upgradeReportPath, description) : StringUtils.EMPTY);
        versionIndependentInterface.updateTask(completion.getTaskId(), Strings.isNullOrEmpty(errorMessage) ? TaskNotificationStatus.SUCCEEDED : TaskNotificationStatus.FAILED, 100, resultDescription);

        if (failed) {
            throw new RuntimeException(errorMessage);
        }
    }

    /**
     * Gathers every collaborator into one ExportDomainTaskRequest. The per-task id is left null;
     * taskCompletionId identifies the run when it completes.
     */
    private void export(DomainBase domain, CPUUID fromRevision, CPUUID toRevision, boolean fullExport, String baseOutputDir, CPUUID taskCompletionId) {
        ExportDomainTask task = new ExportDomainTask();
        ExportDomainTaskRequest exportDomainTaskRequest = new ExportDomainTaskRequest();
        exportDomainTaskRequest.setDomain(domain)
                .setFromRevision(fromRevision)
                .setToRevision(toRevision)
                .setFullExport(fullExport)
                .setTaskCompletionId(taskCompletionId)
                .setApplicationContext(applicationContext)
                .setOutputFileName(outputFileName)
                .setBaseOutputDir(baseOutputDir)
                .setExclusionClasses(exclusionClasses)
                .setCandidateClasses(candidateClasses)
                .setUpgradeTaskListManager(upgradeTaskListManager)
                .setUpgradeCpdiagHandler(upgradeCpdiagHandler)
                .setUpgradeExportDiffFiler(upgradeExportDiffFiler)
                .setMigrateExtraDataSvc(migrateExtraDataSvc)
                .setWorkSessionUtils(workSessionUtils)
                .setLastRevision(lastRevision)
                .setDoNotArchive(doNotArchive)
                .setGenerateUpgradeReportTimerTask(upgradeStatsUtils.getGenerateUpgradeReportTimerTask())
                .setIpsFlowManager(ipsFlowManager)
                .setIsSmcBackup(smcBackup)
                .setTaskExecutor(taskExecutor)
                .setMigrateUtils(migrateUtils)
                .setMigrateArgs(migrateArgs)
                .setTarGzPath(outputFileName)
                .setTargetVersion(targetVersion)
                .setTaskId(null)
                .setUpgradeStatsUtils(upgradeStatsUtils)
                .setVersionIndependentInterface(versionIndependentInterface);

        // For a backup of a LOCALDOMAIN domain, the domain's own object id is put in the
        // not-included list, and a partial export task runs instead of the full one.
        if (smcBackup && domain.getDomainType().equals(DomainType.LOCALDOMAIN)) {
            List<CPUUID> notIncludedTables = new ArrayList<>();
            notIncludedTables.add(domain.getObjId());
            ExportPartialDomainTaskRequest exportPartialDomainTaskRequest = new ExportPartialDomainTaskRequest(exportDomainTaskRequest, notIncludedTables);
            ExportPartialDomainTask partialTask = new ExportPartialDomainTask();
            partialTask.init(exportPartialDomainTaskRequest);
            taskExecutor.execute(partialTask);
        } else {
            task.init(exportDomainTaskRequest);
            taskExecutor.execute(task);
        }
    }

    public void setUpgradeStatsUtils(UpgradeStatsUtils upgradeStatsUtils) {
        this.upgradeStatsUtils = upgradeStatsUtils;
    }

    /**
     * Built once at class load by decodeString(toXorChars(...)). Entries are referenced by
     * position, so their order must not change.
     */
    private final static String[] encodedStrings = new String[]{
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars(""))
    };

    /**
     * Only a single-character input is changed here, by XOR with 80; longer inputs pass through
     * unchanged to decodeString.
     */
    private static char[] toXorChars(String s) {
        char[] encStr =s.toCharArray();
        if (encStr.length == 1) encStr[0] ^= 80;
        return encStr;
    }

    /**
     * XORs each character in place with a key chosen by its index mod 5, so the keys repeat every
     * five positions. The input array is changed, and the resulting string is interned.
     */
    private static String decodeString(final char[] encStr) {
        final int len = encStr.length;
        for (int i = 0; i < len; i++) {
            final char ch = encStr[i];
            final int mod = 5;
            int xxKey;
            switch (i % mod) {
                case 0: {
                    xxKey = 113;
                    break;
                }
                case 1: {
                    xxKey = 11;
                    break;
                }
                case 2: {
                    xxKey = 55;
                    break;
                }
                case 3: {
                    xxKey = 84;
                    break;
                }
                default: {
                    xxKey = 80;
                    break;
                }
            }
            encStr[i] = (char) (ch ^ xxKey);
        }

        return (new String(encStr)).intern();
    }

}
