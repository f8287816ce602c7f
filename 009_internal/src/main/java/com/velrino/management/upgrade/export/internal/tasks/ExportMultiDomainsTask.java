/*
 * Runs an export of several domains as one tracked task. `init` copies its parameters from a
 * request. `run` opens an admin session around `doRun` and closes it on both the normal and the
 * throwing path. `doRun` creates the task record and runs the pre-export verifications, which
 * throw when blocking. It then loads the domain objects, prepares the output directory through the
 * task list manager, and writes the domain list, system-domain upgrade rules and extra data. Last,
 * it starts one task per domain through the same manager. Failures inside `doRun` mark the task
 * FAILED, clear three system properties and publish a completion notification. All message and key
 * text comes by index from `STRINGS`, which the static initializer fills.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotificationStatus;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.InterBeanMigrationCompletedNotification;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.MigrateUtils;
import com.velrino.management.upgrade.common.UpgradeFileUtils;
import com.velrino.management.upgrade.common.UpgradeStatsUtils;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationProvider;
import com.velrino.management.upgrade.common.verify.VerifyCPDiagHandler;
import com.velrino.management.upgrade.export.internal.ExportAndTarGzCreatorHandler;
import com.velrino.management.upgrade.export.internal.ExportFileUtils;
import com.velrino.management.upgrade.export.internal.ExportMultiDomainsTaskRequest;
import com.velrino.management.upgrade.export.internal.ExportVerificationTaskRequest;
import com.velrino.management.upgrade.export.internal.TaskHandler;
import com.velrino.management.upgrade.export.internal.UpgradeTaskListManager;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.itf.MigrateUtilsSvc;
import com.velrino.management.upgrade.itf.MigrationType;
import com.velrino.management.upgrade.objects.MigrationTypeExtraDataObject;
import com.velrino.management.upgrade.objects.UpgradeRuleData;
import com.velrino.management.upgrade.objects.UpgradeStatsData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.transaction.annotation.Transactional;

/**
 * Exports multiple domains, starting a separate task for each domain.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ExportMultiDomainsTask implements Runnable {
    // When `doNotArchive` is set, this path is used as the output directory itself. Otherwise only
    // its directory part feeds `getOutputDirName`.
    private String outputFileName;
    // Either the request's id or a random one. `doRun` replaces it with the id returned by
    // `createNewTask`.
    private CPUUID taskId;

    // Its size must equal the number of loaded domain objects. It is also the divisor for the
    // per-domain progress figure.
    private List<CPUUID> domains;
    private UpgradeTaskListManager taskListManager;
    private MigrateUtilsSvc migrateUtilsSvc;
    private MigrateExtraDataSvc migrateExtraDataSvc;
    private VersionIndependentInterface versionIndependentInterface;
    private TaskHandler taskHandler;
    private boolean doNotArchive;
    private Boolean smcBackup;
    private UpgradeStatsUtils upgradeStatsUtils;
    private String targetVersion;
    private MigrateUtils migrateUtils;
    private UpgradeVerificationProvider verificationProvider;
    // Unboxed in `runPreExportVerifications` whenever verification does not fail outright, so it
    // must be non-null by then.
    private Boolean ignoreWarnings;
    private VerifyCPDiagHandler verifyCpDiagHandler;
    private String migrateArgs;

    private String tarGzPath;

    // This flag and the three below are only forwarded to the verification request.
    private boolean smart1Cloud;
    boolean verifyAllServers;
    boolean skipToolsCheckOnRemote;
    boolean apiUpgrade;
    private ThreadPoolTaskExecutor taskExecutor;

    private static final String RESERVED_TEXT;
    // Holds 40 texts, indexed 0 to 39. Every log line, task name, task comment, exception message
    // and system property key below is taken from here by index.
    private static final String[] STRINGS;

    // Decodes the class's encoded text constants
    static {
        // Sized to match the highest index assigned below.
        String[] strings = new String[40];
        RESERVED_TEXT = decode(toChars(""));
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        strings[3] = decode(toChars(""));
        strings[4] = decode(toChars(""));
        strings[5] = decode(toChars(""));
        strings[6] = decode(toChars(""));
        strings[7] = decode(toChars(""));
        strings[8] = decode(toChars(""));
        strings[9] = decode(toChars(""));
        strings[10] = decode(toChars(""));
        strings[11] = decode(toChars(""));
        strings[12] = decode(toChars(""));
        strings[13] = decode(toChars(""));
        strings[14] = decode(toChars(""));
        strings[15] = decode(toChars(""));
        strings[16] = decode(toChars(""));
        strings[17] = decode(toChars(""));
        strings[18] = decode(toChars(""));
        strings[19] = decode(toChars(""));
        strings[20] = decode(toChars(""));
        strings[21] = decode(toChars(""));
        strings[22] = decode(toChars(""));
        strings[23] = decode(toChars(""));
        strings[24] = decode(toChars(""));
        strings[25] = decode(toChars(""));
        strings[26] = decode(toChars(""));
        strings[27] = decode(toChars(""));
        strings[28] = decode(toChars(""));
        strings[29] = decode(toChars(""));
        strings[30] = decode(toChars(""));
        strings[31] = decode(toChars(""));
        strings[32] = decode(toChars(""));
        strings[33] = decode(toChars(""));
        strings[34] = decode(toChars(""));
        strings[35] = decode(toChars(""));
        strings[36] = decode(toChars(""));
        strings[37] = decode(toChars(""));
        strings[38] = decode(toChars(""));
        strings[39] = decode(toChars(""));
        STRINGS = strings;
    }

    /**
     * Sets the task's parameters from the request.
     * @param exportMultiDomainsTaskRequest the request holding the task's parameters
     * @return this task
     */
    public Runnable init(ExportMultiDomainsTaskRequest exportMultiDomainsTaskRequest) {
        this.outputFileName = exportMultiDomainsTaskRequest.getOutputFileName();
        // A missing id in the request is replaced so that the verification request and the task
        // list always get a non-null id.
        this.taskId = exportMultiDomainsTaskRequest.getTaskId() == null ? CPUUID.randomCPUUID() : exportMultiDomainsTaskRequest.getTaskId();
        this.domains = exportMultiDomainsTaskRequest.getDomains();
        this.versionIndependentInterface = exportMultiDomainsTaskRequest.getVersionIndependentInterface();
        this.taskListManager = exportMultiDomainsTaskRequest.getUpgradeTaskListManager();
        this.migrateExtraDataSvc = exportMultiDomainsTaskRequest.getMigrateExtraDataSvc();
        this.migrateUtilsSvc = exportMultiDomainsTaskRequest.getMigrateUtilsSvc();
        this.smcBackup = exportMultiDomainsTaskRequest.getIsSmcBackup();
        this.doNotArchive = exportMultiDomainsTaskRequest.isDoNotArchive();
        // Built from the same request. `doRun` casts it back to `ExportAndTarGzCreatorHandler` to
        // pass in the stats utilities, so any other handler type would fail that cast.
        this.taskHandler = new ExportAndTarGzCreatorHandler(exportMultiDomainsTaskRequest);
        this.targetVersion = exportMultiDomainsTaskRequest.getTargetVersion();
        this.migrateUtils = exportMultiDomainsTaskRequest.getMigrateUtils();
        this.upgradeStatsUtils = exportMultiDomainsTaskRequest.getUpgradeStatsUtils();
        this.verificationProvider = exportMultiDomainsTaskRequest.getUpgradeVerificationProvider();
        this.ignoreWarnings = exportMultiDomainsTaskRequest.isIgnoreWarnings();
        this.verifyCpDiagHandler = exportMultiDomainsTaskRequest.getVerifyCPDiagHandler();
        this.migrateArgs = exportMultiDomainsTaskRequest.getMigrateArgs();
        this.tarGzPath = exportMultiDomainsTaskRequest.getTarGzPath();
        this.smart1Cloud = exportMultiDomainsTaskRequest.isSmart1Cloud();
        this.verifyAllServers = exportMultiDomainsTaskRequest.isVerifyAllServers();
        this.skipToolsCheckOnRemote = exportMultiDomainsTaskRequest.isSkipToolsCheckOnRemote();
        this.apiUpgrade = exportMultiDomainsTaskRequest.isApiUpgrade();
        this.taskExecutor = exportMultiDomainsTaskRequest.getTaskExecutor();
        // Returning the task lets a caller initialise it and hand it to an executor in one
        // expression.
        return this;
    }

    public CPUUID getTaskId(){
        return taskId;
    }

    @Override
    public void run() {
        // Starts empty so that, if `activateAdminSession` throws, the cleanup takes the
        // no-argument deactivate branch.
        String sessionId = "";
        try {
            sessionId = this.versionIndependentInterface.activateAdminSession();
            TdLog.info(STRINGS[2]);
            doRun();
        } catch (Throwable e) {
            // This path is reached by failures from `activateAdminSession`, from the steps of
            // `doRun` before its own try, from its catch block, or by Errors. The session is
            // closed before the throwable is rethrown.
            if(sessionId!=null && !sessionId.isEmpty()){
                this.versionIndependentInterface.deactivateAdminSession(sessionId);
            }else{
                this.versionIndependentInterface.deactivateAdminSession();
            }
            TdLog.info(STRINGS[3]);
            throw e;
        }
        // Normal path: the same session-closing choice as the catch block, keyed on whether a
        // session id was obtained.
        if(sessionId!=null && !sessionId.isEmpty()){
            this.versionIndependentInterface.deactivateAdminSession(sessionId);
        }else{
            this.versionIndependentInterface.deactivateAdminSession();
        }
        TdLog.info(STRINGS[1]);
    }

    private void doRun(){
        // Done before the task record exists. A failure here leaves `doRun` without marking any
        // task FAILED.
        UpgradeFileUtils.createDebugLogsLocationFile(STRINGS[5]);
        // The returned id may differ from the one passed in. Overwriting the field makes later
        // updates, verifications and per-domain tasks all refer to the created task.
        this.taskId = this.versionIndependentInterface.createNewTask(STRINGS[4], this.taskId, false);
        try {
            // Progress values 7, 17 and 18 mark the stages before any domain task starts.
            this.versionIndependentInterface.updateTask(this.taskId, TaskNotificationStatus.INPROGRESS, 7, STRINGS[9]);
            // Run the pre-export verifications
            runPreExportVerifications();

            ((ExportAndTarGzCreatorHandler) this.taskHandler).setUpgradeStatsUtils(this.upgradeStatsUtils);
            // Runs only after verification has passed, because a blocking result throws out of the
            // call above.
            this.upgradeStatsUtils.collectInitUpgradeData(this.targetVersion, this.smart1Cloud);

            List<DomainBase> domainBases = new ArrayList<>();

            // An empty domain list skips the lookup and leaves `domainBases` empty. The loop below
            // then starts no tasks.
            if (!this.domains.isEmpty()) {
                domainBases = this.versionIndependentInterface.getObjectsNoValidate(this.domains);
                // A null result or a count mismatch, such as 3 ids with only 2 objects found,
                // aborts into the catch block below.
                if(domainBases == null || domainBases.size() != domains.size())
                    throw new RuntimeException(STRINGS[11]);
            }

            this.versionIndependentInterface.updateTask(this.taskId, TaskNotificationStatus.INPROGRESS, 17, getExportingDomainsComments());

            String outputDirPath;
            if (this.doNotArchive) {
                outputDirPath = this.outputFileName;
            } else {
                // For example, an output file of /tmp/out/export.tgz gives /tmp/out/ from
                // `getFullPath`, and that path then goes to `getOutputDirName`.
                outputDirPath = UpgradeFileUtils.getOutputDirName(FilenameUtils.getFullPath(this.outputFileName));
            }

            // Must run before `startDomainTask`, since it gives the manager the domain count,
            // paths, handler and task id used by each domain task.
            this.taskListManager.init(this.domains.size(), outputDirPath, this.outputFileName, this.taskHandler, this.taskId, this.doNotArchive, this.targetVersion);

            this.versionIndependentInterface.updateTask(this.taskId, TaskNotificationStatus.INPROGRESS, 18, getExportingDomainsComments());

            // Remove any previous data from the output directory
            UpgradeFileUtils.cleanDirectory(outputDirPath);

            // One-based index of the current domain. It is passed to `startDomainTask` and drives
            // the progress figure.
            int i = 0;

            // These three writes go into the cleaned directory before any domain task is started.
            // An IOException from the upgrade-rule export is handled by the catch below.
            exportDomains(outputDirPath, domainBases);
            exportUpgradeRulesData(outputDirPath, ObjectsConstants.Domains.SYSTEM_DOMAIN);

            exportExtraData(outputDirPath);

            ArrayList<String> domainNames = new ArrayList<>();

            // Counts only domains of type LOCALDOMAIN, while `domainNames` records every domain.
            int domainNum = 0;
            // Start an export task for each domain
            for (DomainBase domainBase : domainBases) {

                i++;
                if (domainBase.getDomainType() == DomainType.LOCALDOMAIN) domainNum++;
                String domainName = domainBase.getObjId().toString();
                domainNames.add(domainName);


                // Integer division: with 3 domains, i = 2 gives 200 / 3 = 66. The value is only
                // logged. The earlier size check keeps this divisor equal to the loop's length, so
                // it is never zero inside the loop.
                int progress = 100 * i / this.domains.size();

                TdLog.info(STRINGS[12], progress);

                taskListManager.startDomainTask(i, domainBase, taskId);

                TdLog.info(STRINGS[7], domainBase.getObjId());
            }
            // Recorded after every per-domain task has been started, and only when stats utilities
            // and their all-domains record exist.
            if(this.upgradeStatsUtils != null &&  this.upgradeStatsUtils.getUpgradeStatsAllDomains() != null) {
                UpgradeStatsData upgradeStatsAllDomains =  this.upgradeStatsUtils.getUpgradeStatsAllDomains();
                upgradeStatsAllDomains.setDomainListExport(domainNames);
                upgradeStatsAllDomains.setDomainNum(domainNum);
            }
        }
        catch (Exception e) {
            // Failure path: the task is closed as FAILED at 100 with the exception message
            // appended. The same text is also logged.
            TdLog.error(STRINGS[13], e.getMessage());
            e.printStackTrace();
            this.versionIndependentInterface.updateTask(this.taskId, TaskNotificationStatus.FAILED, 100, STRINGS[8] + e.getMessage());
            // Clears three system properties, whose keys come from `STRINGS`.
            System.clearProperty(STRINGS[6]);
            System.clearProperty(STRINGS[10]);
            System.clearProperty(STRINGS[14]);
            TdLog.info(STRINGS[15]);

            // This notification is published only from this failure path.
            this.versionIndependentInterface.publish(new InterBeanMigrationCompletedNotification(this.taskId));
        }
    }

    private String getExportingDomainsComments() {
        // Starts from a fixed text and appends the progress report path message when the stats
        // utilities say it should be added.
        String exportDomainsComments = STRINGS[16];
        if (this.upgradeStatsUtils != null && this.upgradeStatsUtils.shouldAddReportPath(exportDomainsComments)) {
            exportDomainsComments += this.upgradeStatsUtils.getProgressReportPathMessage(exportDomainsComments);
        }
        return exportDomainsComments;
    }

    private void runPreExportVerifications() {
        // Builds a non-standalone verification run that shares this task's id, services, target
        // version and flags.
        ExportVerificationTask verificationTask = new ExportVerificationTask();
        ExportVerificationTaskRequest verificationTaskRequest = new ExportVerificationTaskRequest();
        verificationTaskRequest.setUpgradeVerificationProvider(this.verificationProvider)
                .setStandaloneVerify(false)
                .setVersionIndependentInterface(this.versionIndependentInterface)
                .setMigrateUtils(this.migrateUtils)
                .setTaskId(this.taskId)
                .setTargetVersion(this.targetVersion)
                .setUpgradeStatsUtils(this.upgradeStatsUtils)
                .setVerifyCPDiagHandler(this.verifyCpDiagHandler)
                .setMigrateArgs(this.migrateArgs)
                .setTarGzPath(this.tarGzPath)
                .setSmart1Cloud(this.smart1Cloud)
                .setVerifyAllServers(this.verifyAllServers)
                .setSkipToolsCheckOnRemote(this.skipToolsCheckOnRemote)
                .setApiUpgrade(this.apiUpgrade)
                .setTaskExecutor(this.taskExecutor);
        verificationTask.init(verificationTaskRequest);
        // Returns a status key that is compared with the task's failed and success-with-warnings
        // keys.
        String verificationStatusKey = verificationTask.doRunVerifications();

        // Because `&&` binds tighter than `||`, this aborts on a failed status, or on success with
        // warnings when warnings are not ignored.
        if(verificationStatusKey.equals(ExportVerificationTask.getFailedMsg()) ||
                !this.ignoreWarnings && verificationStatusKey.equals(ExportVerificationTask.getSuccessWithWarningsMsg())) {
            // Logs the names of all blocking verifications and writes the verifications report. It
            // then throws a formatted message that includes the status detail and the report path.
            // `doRun` catches this and marks the task FAILED.
            TdLog.error(STRINGS[37], StringUtils.join(this.verificationProvider.getAllBlockingVerificationsByName(), ""));
            this.upgradeStatsUtils.generateVerificationsReport();
            throw new RuntimeException(String.format(STRINGS[39], STRINGS[38],
                    verificationTask.statusResults.get(verificationStatusKey).snd,
                    this.upgradeStatsUtils.getVerifyReportPathMessage(false, !apiUpgrade)));
        }
    }

    private void exportExtraData(String outputDirectory) {
        // Nine extra-data exports run in a fixed order, each with a null second argument and a key
        // from `STRINGS`. Only one of them passes an extra object, a Full migration type.
        this.migrateExtraDataSvc.exportExtraData(outputDirectory, null, STRINGS[20],null);
        this.migrateExtraDataSvc.exportExtraData(outputDirectory, null, STRINGS[21],null);
        this.migrateExtraDataSvc.exportExtraData(outputDirectory, null, STRINGS[28],null);
        this.migrateExtraDataSvc.exportExtraData(outputDirectory, null, STRINGS[24],
                new MigrationTypeExtraDataObject(MigrationType.Full));
        this.migrateExtraDataSvc.exportExtraData(outputDirectory, null, STRINGS[23],null);
        this.migrateExtraDataSvc.exportExtraData(outputDirectory, null, STRINGS[27],null);
        this.migrateExtraDataSvc.exportExtraData(outputDirectory,null,STRINGS[22],null);
        this.migrateExtraDataSvc.exportExtraData(outputDirectory, null, STRINGS[26],null);
        this.migrateExtraDataSvc.exportExtraData(outputDirectory, null, STRINGS[25],null);
    }

    private void exportDomains(String outputDirectory, List<DomainBase> domainBases) {
        try {
            // The export file name is the DomainBase canonical class name plus a suffix, placed in
            // the given directory. An empty domain list is still passed to the writer.
            ExportFileUtils exportFileUtils = new ExportFileUtils(DomainBase.class.getCanonicalName() + STRINGS[18], outputDirectory).init();
            boolean isQuery = false;
            exportFileUtils.writeExportObjects(domainBases, isQuery, DomainBase.class, false);
        } catch (IOException e) {
            TdLog.error(STRINGS[17], e.getMessage());
            e.printStackTrace();

            // The IOException is wrapped in an unchecked exception, so the failure reaches the
            // catch block of `doRun`.
            throw new RuntimeException(STRINGS[19] + e.getMessage());
        }
    }

    @Transactional
    private void exportUpgradeRulesData(String outputDirPath, CPUUID domainId) throws IOException {
        // `doRun` calls this with the system domain id. Unlike `exportDomains`, an IOException
        // here propagates unwrapped.
        List upgradeRulesData = this.migrateUtilsSvc.getAllUpgradeRulesData(domainId);
        ExportFileUtils exportFileUtils = new ExportFileUtils(UpgradeRuleData.class.getCanonicalName() + STRINGS[0], outputDirPath).init();
        boolean isQuery = false;
        exportFileUtils.writeExportObjects(upgradeRulesData, isQuery, UpgradeRuleData.class, false);
    }

    // Only a one-character input gets an extra XOR with 0x23 before `decode`. Longer inputs are
    // passed through unchanged.
    private static char[] toChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x23;
        }
        return chars;
    }

    // Each character is XORed with one of five keys, picked by its position modulo 5. The result
    // is interned.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 35;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
