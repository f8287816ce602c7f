/*
 * Accepts JSON parameter strings for exporting management domains for upgrade or backup, verifying
 * a database, and logging into a read-only public session. Each export or verification becomes an
 * asynchronous task, and its id is returned at once. Each entry method parses the JSON and fills
 * defaults, such as the target version from the upgrade manager. It then builds a request object
 * that carries the options and the injected collaborators, inits a task with it, and hands the
 * task to the thread pool or to the export domain queue. Single-domain servers use exportSmc,
 * multi-domain servers use export, and whole-database exports use exportAll, which passes the ids
 * of the domains that skipDomain keeps. Lookup keys and log texts are read from a static string
 * table by index, and some options are passed on as JVM system properties.
 */
package com.velrino.management.upgrade.export.internal;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.EnvVariablesMgr;
import com.velrino.management.coresvc.NewUpgradeManager;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.QuerySvc;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.DomainNotFoundException;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotificationStatus;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.is.exceptions.CpmIllegalArgumentException;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.base.internal.ExportDomainFromServerParams;
import com.velrino.management.upgrade.base.internal.LoginAsApplicationReadOnlyPublicSessionParams;
import com.velrino.management.upgrade.common.IpsFlowManager;
import com.velrino.management.upgrade.common.MigrateUtils;
import com.velrino.management.upgrade.common.PsqlUtils;
import com.velrino.management.upgrade.common.UpgradeCpdiagHandler;
import com.velrino.management.upgrade.common.UpgradeFileUtils;
import com.velrino.management.upgrade.common.UpgradeStatsUtils;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationProvider;
import com.velrino.management.upgrade.common.verify.VerifyCPDiagHandler;
import com.velrino.management.upgrade.export.internal.tasks.ExportLocalDomainInMds;
import com.velrino.management.upgrade.export.internal.tasks.ExportLocalDomainInSMC;
import com.velrino.management.upgrade.export.internal.tasks.ExportLocalDomainTask;
import com.velrino.management.upgrade.export.internal.tasks.ExportMultiDomainsTask;
import com.velrino.management.upgrade.export.internal.tasks.ExportVerificationTask;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.itf.MigrateUtilsSvc;
import com.velrino.management.upgrade.itf.UpgradeSvc;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Each call builds a fresh task and request object; the fields hold only collaborators that every
 * call shares, and they arrive through the setters below.
 */
public class UpgradeSvcImpl implements UpgradeSvc, ApplicationContextAware {

    /**
     * Source of domain objects, admin sessions, server role checks and the upgrade task queue;
     * nearly every method uses it, and it is also handed into each task request.
     */
    private VersionIndependentInterface versionIndependentInterface;
    /**
     * Shared pool that runs export and verification tasks; a task is executed here directly unless
     * it goes to the export domain queue, and the pool is also passed into each request.
     */
    private ThreadPoolTaskExecutor taskExecutor;
    private ExclusionClasses exclusionClasses;
    private UpgradeTaskListManager upgradeTaskListManager;
    private MigrateUtils migrateUtils;
    /**
     * Its getSetCandidateClasses result is put into every export request.
     */
    private CandidateClassesUtil candidateClassesUtil;
    private MigrateExtraDataSvc migrateExtraDataSvc;
    private MigrateUtilsSvc migrateUtilsSvc;
    private UpgradeExportDiffFiler upgradeExportDiffFiler;
    private ApplicationContext applicationContext;
    private WorkSessionUtils workSessionUtils;
    private ServerConfiguration serverConfiguration;
    /**
     * Read only by exportForSMCBackup, where a missing variable forces VSX to be allowed.
     */
    private EnvVariablesMgr envVariablesMgr;
    private IpsFlowManager ipsFlowManager;
    private UpgradeCpdiagHandler upgradeCpdiagHandler;
    private VerifyCPDiagHandler verifyCPDiagHandler;
    private QuerySvc querySvc;
    private ObjectCrudSvc objectCrudSvc;
    /**
     * The static table is filled during class initialization, which completes before any instance
     * field initializer runs, so this entry is already present when an instance is built.
     */
    private final String lookupKey = decodedStrings[4];
    /**
     * One instance is shared by every export request; export may also switch its clone-domain
     * setting directly.
     */
    protected DomainMigrateSvc domainMigrateSvc;
    /**
     * Receives MDS export tasks instead of the pool whenever versionIndependentInterface reports
     * an upgrade task queue.
     */
    private ExportDomainQueue exportDomainQueue;
    private PsqlUtils psqlUtils;
    private UpgradeVerificationProvider upgradeVerificationProvider;
    private UpgradeStatsUtils upgradeStatsUtils;
    /**
     * Supplies the server version that becomes the target version when the parameters give none.
     */
    private NewUpgradeManager newUpgradeManager;
    private static final CPLogger logger = new CPLogger(UpgradeSvcImpl.class);

    public CPUUID exportDomain(String params) throws ValidationException {
        // Parses the parameters into ExportDomainFromServerParams, then dispatches on server role.
        // On a multi-domain server the raw JSON string is parsed again by export as a map, so the
        // values read here feed only the single-domain exportSmc path.
        TdLog.info(decodedStrings[85], params);
        String outputFileName = null;
        String migrateArgs = null;
        boolean lastRevision = false;
        boolean fullExport = false;
        String targetVersion = null;
        CPUUID domainId = null;
        boolean allowVsx = false;
        CPUUID taskId = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            ExportDomainFromServerParams paramsVal = mapper.readValue(params, ExportDomainFromServerParams.class);
            domainId = CPUUID.fromString(paramsVal.getDomainId());
            lastRevision = paramsVal.isLastRevision();
            outputFileName = paramsVal.getOutputFileName();
            migrateArgs = paramsVal.getMigrateArgs();
            targetVersion = paramsVal.getTargetVersion();
            // Both a null and an empty target version are replaced by the server version from the
            // upgrade manager.
            if (Strings.isNullOrEmpty(targetVersion)) {
                targetVersion = newUpgradeManager.getServerVersion();
                TdLog.info(decodedStrings[83], newUpgradeManager.getServerVersion());
            }
            CPUUID fromRevision = CPUUID.fromString(paramsVal.getFromRevision());
            CPUUID toRevision = CPUUID.fromString(paramsVal.getToRevision());
            fullExport = paramsVal.isFullExport();
            allowVsx = paramsVal.isAllowVsx();
            taskId = CPUUID.fromString(paramsVal.getTaskId());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // The role comes from serverConfiguration here, while the rest of the class asks
        // versionIndependentInterface about the server role.
        if (serverConfiguration.isMultiDomain()) {
            return export(params);
        } else {
            TdLog.info(decodedStrings[84]);
            return exportSmc(outputFileName, migrateArgs, lastRevision, targetVersion, taskId, fullExport);
        }
    }

    public CPUUID exportDomainForSMCBackup(String params) throws ValidationException {
        // Uses the same typed parsing as exportDomain, but always goes to exportForSMCBackup with
        // the parsed domain id and backup fixed to false, whatever the server role.
        TdLog.info(decodedStrings[2], params);
        String outputFileName = null;
        String migrateArgs = null;
        boolean lastRevision = false;
        boolean fullExport = false;
        String targetVersion = null;
        CPUUID fromRevision = null;
        CPUUID toRevision = null;
        CPUUID domainId = null;
        boolean backup = false;
        boolean allowVsx = false;
        CPUUID taskId = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            ExportDomainFromServerParams paramsVal = mapper.readValue(params, ExportDomainFromServerParams.class);
            domainId = CPUUID.fromString(paramsVal.getDomainId());
            lastRevision = paramsVal.isLastRevision();
            outputFileName = paramsVal.getOutputFileName();
            migrateArgs = paramsVal.getMigrateArgs();
            targetVersion = paramsVal.getTargetVersion();
            if (Strings.isNullOrEmpty(targetVersion)) {
                targetVersion = newUpgradeManager.getServerVersion();
                TdLog.info(decodedStrings[3], newUpgradeManager.getServerVersion());
            }
            fromRevision = CPUUID.fromString(paramsVal.getFromRevision());
            toRevision = CPUUID.fromString(paramsVal.getToRevision());
            fullExport = paramsVal.isFullExport();
            allowVsx = paramsVal.isAllowVsx();
            taskId = CPUUID.fromString(paramsVal.getTaskId());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        TdLog.info(decodedStrings[1], domainId);
        return exportForSMCBackup(domainId, fromRevision, toRevision, lastRevision, fullExport,
                outputFileName, migrateArgs, false, allowVsx, taskId, targetVersion);

    }

    private CPUUID exportSmc(String outputFileName, String migrateArgs, boolean lastRevision, String targetVersion,
                             CPUUID taskId, boolean fullExport) throws ValidationException {
        // Exports the fixed SMC user domain rather than a caller-chosen one, so no domain id is
        // read. If that domain cannot be loaded, the call stops with a CpmGeneralException whose
        // user message names the domain.
        DomainBase domain = null;
        ExportDomainTaskRequest request;

        try {
            domain = (DomainBase) versionIndependentInterface.getObject(ObjectsConstants.Domains.SMC_USER_DOMAIN);

        } catch (ObjectNotFoundException | CpmIllegalArgumentException e) {
            String msg = String.format(decodedStrings[79], ObjectsConstants.Domains.SMC_USER_DOMAIN);
            TdLog.error(logger, msg);
            CpmGeneralException exc = new CpmGeneralException(decodedStrings[77], null, msg);
            exc.setMessageForUser(msg);
            throw exc;
        }

        // Single-domain task variant; on this path the request carries no export domain queue, and
        // the task is always executed on the pool.
        final ExportLocalDomainInSMC exportParallelTask = new ExportLocalDomainInSMC();
        request = new ExportDomainTaskRequest();

        // The task is created with new, outside Spring, so nothing is injected into it; the
        // options and collaborators it gets come through this request.
        request.setDomain(domain)
                .setFullExport(fullExport)
                .setApplicationContext(applicationContext)
                .setOutputFileName(outputFileName)
                .setExclusionClasses(exclusionClasses)
                .setCandidateClasses(candidateClassesUtil.getSetCandidateClasses())
                .setUpgradeTaskListManager(upgradeTaskListManager)
                .setUpgradeCpdiagHandler(this.upgradeCpdiagHandler)
                .setMigrateUtilsSvc(migrateUtilsSvc)
                .setDomainMigrateSvc(domainMigrateSvc)
                .setMigrateExtraDataSvc(migrateExtraDataSvc)
                .setUpgradeExportDiffFiler(upgradeExportDiffFiler)
                .setWorkSessionUtils(workSessionUtils)
                .setIsSmcBackup(isSmcBackup())
                .setIpsFlowManager(ipsFlowManager)
                .setLastRevision(lastRevision)
                .setPsqlUtils(this.psqlUtils)
                .setMigrateArgs(migrateArgs)
                .setTargetVersion(targetVersion)
                .setTaskId(taskId)
                .setUpgradeStatsUtils(upgradeStatsUtils)
                .setTarGzPath(outputFileName)
                .setVerifyCPDiagHandler(verifyCPDiagHandler)
                .setMigrateUtils(this.migrateUtils)
                .setTaskExecutor(taskExecutor)
                .setVersionIndependentInterface(versionIndependentInterface);

        // init receives the request first; checkPermissions then runs on the calling thread before
        // anything is scheduled, so whatever it throws reaches the caller rather than the pool.
        exportParallelTask.init(request);
        exportParallelTask.checkPermissions();

        // The task notification is created at 5 percent, in progress, before execute, so the
        // returned task id already refers to a visible task when the work starts.
        createTaskForExportLocalDomainTask(exportParallelTask, 5, decodedStrings[78]);
        taskExecutor.execute(exportParallelTask);
        return exportParallelTask.getTaskId();
    }

    /**
     * one function that can handle both multi domain upgrade scenario and
     * SMC backup case
     */
    public CPUUID export(String params) throws ValidationException {
        // Unlike exportDomain, this reads the JSON as a plain map and matches each key against
        // table entries in an else-if chain. Each key hits at most one branch and unknown keys are
        // ignored. A value whose JSON type does not fit its cast, such as a string where a Boolean
        // is expected, throws ClassCastException, which is not caught.
        TdLog.info(decodedStrings[61], params);
        CPUUID domainId = null;
        boolean lastRevision = false;
        boolean fullExport = false;
        boolean backup = false;
        boolean allowVsx = false;
        String outputFileName = null;
        String migrateArgs = null;
        CPUUID taskId = null;
        String targetVersion = null;

        ObjectMapper mapper = new ObjectMapper();
        try {
            Map map = mapper.readValue(params, Map.class);
            // Runs before the loop so that any entries it adds to the map are matched like
            // ordinary keys below.
            ifContainesOptionalParams(map);
            for (Object o : map.keySet()) {
                String key = (String) o;

                if (key.equals(decodedStrings[65])) {
                    domainId = CPUUID.fromString(map.get(key).toString());
                } else if (key.equals(decodedStrings[59])) {
                    lastRevision = (Boolean) map.get(key);
                } else if (key.equals(decodedStrings[60])) {
                    outputFileName = (String) map.get(key);
                } else if (key.equals(decodedStrings[67])) {
                    migrateArgs = (String) map.get(key);
                } else if (key.equals(decodedStrings[71])) {
                    backup = (Boolean) map.get(key);
                } else if (key.equals(decodedStrings[58])) {
                    CPUUID fromRevision = CPUUID.fromString(map.get(key).toString());
                } else if (key.equals(decodedStrings[62])) {
                    CPUUID toRevision = CPUUID.fromString(map.get(key).toString());
                } else if (key.equals(decodedStrings[64])) {
                    fullExport = (Boolean) map.get(key);
                } else if (key.equals(decodedStrings[69])) {
                    allowVsx = (Boolean) map.get(key);
                } else if (key.equals(decodedStrings[63])) {
                    taskId = CPUUID.fromString((String) map.get(key));
                } else if (key.equals(decodedStrings[70])) {
                    targetVersion = (String) map.get(key);
                    TdLog.info(decodedStrings[54], newUpgradeManager.getServerVersion());
                } else if (key.equals(decodedStrings[66])) {
                    // The presence of this key alone turns cloning on for the shared
                    // domainMigrateSvc; its value is never read.
                    domainMigrateSvc.setCloneDomain(true);
                }
            }
            // Only null triggers the default here, so an empty target version taken from the map
            // is kept as it is.
            if (targetVersion == null) {
                targetVersion = newUpgradeManager.getServerVersion();
                TdLog.info(decodedStrings[57], newUpgradeManager.getServerVersion());
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // MDS variant of the local domain task, for the domain whose id was parsed above.
        final ExportLocalDomainTask exportParallelTask = new ExportLocalDomainInMds();
        ExportDomainTaskRequest request = new ExportDomainTaskRequest();

        DomainBase domain = null;
        try {
            domain = (DomainBase) versionIndependentInterface.getObject(domainId);
        } catch (ObjectNotFoundException | CpmIllegalArgumentException e) {
            TdLog.error(logger, decodedStrings[72], domainId);
            // The user-facing message is set to the exception's own message.
            CpmGeneralException exc = new CpmGeneralException(decodedStrings[55], null, decodedStrings[68]);
            exc.setMessageForUser(exc.getMessage());
            throw exc;
        }

        // FilenameUtils.getFullPath keeps the directory part with its trailing separator, so
        // "/var/exp/dom.tgz" gives "/var/exp/" before UpgradeFileUtils derives the output
        // directory name from it.
        String baseOutputDir = UpgradeFileUtils.getOutputDirName(FilenameUtils.getFullPath(outputFileName));

        request
                .setDomain(domain)
                .setBackupTask(backup)
                .setAllowVsx(allowVsx)
                .setFromRevision(null)
                .setToRevision(null)
                .setFullExport(fullExport)
                .setOutputFileName(outputFileName)
                .setBaseOutputDir(baseOutputDir)
                .setExclusionClasses(exclusionClasses)
                .setCandidateClasses(candidateClassesUtil.getSetCandidateClasses())
                .setUpgradeTaskListManager(upgradeTaskListManager)
                .setUpgradeCpdiagHandler(this.upgradeCpdiagHandler)
                .setMigrateUtilsSvc(migrateUtilsSvc)
                .setDomainMigrateSvc(domainMigrateSvc)
                .setExportDomainQueue(exportDomainQueue)
                .setMigrateExtraDataSvc(migrateExtraDataSvc)
                .setUpgradeExportDiffFiler(upgradeExportDiffFiler)
                .setWorkSessionUtils(workSessionUtils)
                .setLastRevision(lastRevision)
                .setApplicationContext(applicationContext)
                .setIpsFlowManager(ipsFlowManager)
                .setMigrateUtils(this.migrateUtils)
                .setVerifyCPDiagHandler(verifyCPDiagHandler)
                .setMigrateArgs(migrateArgs)
                .setTarGzPath(outputFileName)
                .setTaskId(taskId)
                .setTargetVersion(targetVersion)
                .setUpgradeStatsUtils(upgradeStatsUtils)
                .setTaskExecutor(taskExecutor)
                .setVersionIndependentInterface(versionIndependentInterface);

        exportParallelTask.init(request);
        exportParallelTask.checkPermissions();

        // When an upgrade task queue exists, the task is queued on exportDomainQueue instead of
        // being started. Each branch passes its own message, so the notification shows which path
        // was taken.
        if (versionIndependentInterface.getUpgradeTaskQueue() != null) {
            createTaskForExportLocalDomainTask(exportParallelTask, 5, decodedStrings[53]);
            exportDomainQueue.addExportDomainTask(exportParallelTask);
        } else {
            createTaskForExportLocalDomainTask(exportParallelTask, 5, decodedStrings[56]);
            taskExecutor.execute(exportParallelTask);
        }
        return exportParallelTask.getTaskId();
    }

    private void ifContainesOptionalParams(Map<String, Object> params) {
        // Returns early unless the first checked key is present and the second has a non-null
        // value. Otherwise it takes the value under a third key, removes a pattern from it and
        // splits it into items. Each item is split again, and only items that give exactly two
        // parts are added to the map as a key and value.
        if (!params.containsKey(decodedStrings[74]) || params.get(decodedStrings[73]) == null) {
            return;
        }
        String paramsStr = params.get(decodedStrings[75]).toString().replaceAll(decodedStrings[76], "");
        for (String param : paramsStr.split("")) {
            String[] p = param.split("");
            if (p.length == 2) {
                params.put(p[0], p[1]);
            }
        }
    }

    public CPUUID exportForSMCBackup(CPUUID domainId,
                                     CPUUID fromRevision,
                                     CPUUID toRevision,
                                     boolean lastRevision,
                                     boolean fullExport,
                                     String outputFileName,
                                     String migrateArgs,
                                     boolean backup,
                                     boolean allowVsx,
                                     CPUUID taskId,
                                     String targetVersion) throws ValidationException {

        // Uses the same task type, domain lookup and scheduling choice as export, but the domain
        // id and options arrive as arguments and the request is marked as an SMC backup export.
        final ExportLocalDomainTask exportParallelTask = new ExportLocalDomainInMds();
        ExportDomainTaskRequest request = new ExportDomainTaskRequest();

        DomainBase domain = null;
        try {
            domain = (DomainBase) versionIndependentInterface.getObject(domainId);
        } catch (ObjectNotFoundException | CpmIllegalArgumentException e) {
            TdLog.error(logger, decodedStrings[23], domainId);
            CpmGeneralException exc = new CpmGeneralException(decodedStrings[20], null, decodedStrings[22]);
            exc.setMessageForUser(exc.getMessage());
            throw exc;
        }

        // The VSX flag is forced on when the environment variable read here is absent:
        // disallowVsxFlag is then true, and allowVsx becomes true even if false was passed. Only
        // when the variable is set does the caller's value decide.
        boolean disallowVsxFlag = (envVariablesMgr.getValue(decodedStrings[24]) == null);
        TdLog.debug(logger, decodedStrings[26], disallowVsxFlag, allowVsx);
        allowVsx = disallowVsxFlag || allowVsx;

        String baseOutputDir = UpgradeFileUtils.getOutputDirName(FilenameUtils.getFullPath(outputFileName));

        request
                .setDomain(domain)
                .setSMCBackupExportTask(true)
                .setBackupTask(backup)
                .setAllowVsx(allowVsx)
                .setFromRevision(null)
                .setToRevision(null)
                .setFullExport(fullExport)
                .setOutputFileName(outputFileName)
                .setBaseOutputDir(baseOutputDir)
                .setExclusionClasses(exclusionClasses)
                .setCandidateClasses(candidateClassesUtil.getSetCandidateClasses())
                .setUpgradeTaskListManager(upgradeTaskListManager)
                .setExportDomainQueue(exportDomainQueue)
                .setUpgradeCpdiagHandler(this.upgradeCpdiagHandler)
                .setMigrateUtilsSvc(migrateUtilsSvc)
                .setDomainMigrateSvc(domainMigrateSvc)
                .setMigrateExtraDataSvc(migrateExtraDataSvc)
                .setUpgradeExportDiffFiler(upgradeExportDiffFiler)
                .setWorkSessionUtils(workSessionUtils)
                .setLastRevision(lastRevision)
                .setApplicationContext(applicationContext)
                .setIpsFlowManager(ipsFlowManager)
                .setMigrateUtils(this.migrateUtils)
                .setVerifyCPDiagHandler(verifyCPDiagHandler)
                .setMigrateArgs(migrateArgs)
                .setTarGzPath(outputFileName)
                .setTaskId(taskId)
                .setUpgradeStatsUtils(upgradeStatsUtils)
                .setTargetVersion(targetVersion)
                .setTaskExecutor(taskExecutor)
                .setVersionIndependentInterface(versionIndependentInterface);

        // This path goes from init straight to scheduling, with no checkPermissions call in
        // between.
        exportParallelTask.init(request);

        if (versionIndependentInterface.getUpgradeTaskQueue() != null) {
            createTaskForExportLocalDomainTask(exportParallelTask, 5, decodedStrings[21]);
            exportDomainQueue.addExportDomainTask(exportParallelTask);
        } else {
            createTaskForExportLocalDomainTask(exportParallelTask, 5, decodedStrings[25]);
            taskExecutor.execute(exportParallelTask);
        }
        return exportParallelTask.getTaskId();
    }

    public String loginAsApplicationInToPublicSession(String params) {
        // Parses a domain id, an application name and a timeout, then returns whatever string the
        // read-only public-session login yields. Unlike the export methods, a parse failure throws
        // IllegalArgumentException with the raw parameters in its text instead of returning null.
        CPUUID domainId = null;
        String appName = null;
        int timeout = 0;

        ObjectMapper mapper = new ObjectMapper();
        try {
            LoginAsApplicationReadOnlyPublicSessionParams paramsVal = mapper.readValue(params, LoginAsApplicationReadOnlyPublicSessionParams.class);
            domainId = CPUUID.fromString(paramsVal.getDomainId());
            appName = paramsVal.getApplicationName();
            timeout = paramsVal.getTimeout();
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(decodedStrings[81] + params + decodedStrings[80]);
        }

        return versionIndependentInterface.loginAsApplicationReadOnlyPublicSession(domainId, appName, timeout);
    }

    public void logout() {
        // Delegates entirely; this class keeps no session state of its own.
        versionIndependentInterface.logout();
    }

    public CPUUID exportDb(String params) {
        // The log line gets the parameters with the API-key value masked by withoutApiKey, so the
        // key is kept out of the log even though it is parsed below.
        TdLog.info(decodedStrings[36], withoutApiKey(params, decodedStrings[48]));
        String outputFileName = null;
        String migrateArgs = null;
        boolean lastRevision = false;
        String targetVersion = null;
        CPUUID taskId = null;
        boolean fullExport = false;
        boolean backup = false;
        boolean allowVsx = false;
        boolean upgradeSettings = false;
        boolean ignoreAll = false;
        boolean verifyOnly = false;
        boolean ignoreWarnings = false;
        boolean smart1Cloud = false;
        boolean apiUpgrade = false;
        boolean skipToolsCheckOnRemote = false;
        boolean upgradeUsingCompoundTask = false;
        boolean verifyAllServers = false;

        ObjectMapper mapper = new ObjectMapper();
        try {
            // These are independent if statements, not an else-if chain, so each key is tested
            // against every entry. Jackson builds an ordered map, so when two keys set the same
            // variable, the key that appears later in the JSON wins.
            Map map = mapper.readValue(params, Map.class);

            for (Object o : map.keySet()) {
                String key = (String) o;

                if (key.equals(decodedStrings[51])) {
                    outputFileName = (String) map.get(key);
                }
                if (key.equals(decodedStrings[31])) {
                    migrateArgs = (String) map.get(key);
                }
                if (key.equals(decodedStrings[50])) {
                    lastRevision = (Boolean) map.get(key);
                }
                if(key.equals(decodedStrings[49])){
                    targetVersion = (String)map.get(key);
                }
                if(key.equals(decodedStrings[52])){
                    allowVsx = (Boolean) map.get(key);
                }
                if (key.equals(decodedStrings[42])) {
                    taskId = CPUUID.fromString((String) map.get(key));
                }
                // Some options leave this method only as JVM-wide system properties, not request
                // fields. They stay set for the rest of the process, including for later calls.
                if (key.equals(decodedStrings[32])) {
                    upgradeSettings = (Boolean) map.get(key);
                    if (upgradeSettings) {
                        System.setProperty(decodedStrings[34], decodedStrings[46]);
                    }
                }
                // The null check matters because System.setProperty throws NullPointerException
                // for a null value.
                if (key.equals(decodedStrings[44]) && (String) map.get(key) != null) {
                    System.setProperty(decodedStrings[37], (String) map.get(key));
                }
                if (key.equals(decodedStrings[45])) {
                    verifyOnly = (Boolean) map.get(key);
                }
                if (key.equals(decodedStrings[35])) {
                    ignoreWarnings = (Boolean) map.get(key);
                }
                // Two keys control the compound-task flag. This one sets it only when its value
                // equals a fixed table string and never clears it, while the next reads a Boolean
                // and can set either value. If this key matches and the other key comes later in
                // the JSON with false, the result is false.
                if (key.equals(decodedStrings[39]) && decodedStrings[43].equals(map.get(key))) {
                    upgradeUsingCompoundTask = true;
                }
                if (key.equals(decodedStrings[38])) {
                    upgradeUsingCompoundTask = (Boolean) map.get(key);
                }
                if (key.equals(decodedStrings[47])) {
                    verifyAllServers = (Boolean) map.get(key);
                }
                if (key.equals(decodedStrings[33])) {
                    skipToolsCheckOnRemote = (Boolean) map.get(key);
                }
                if (key.equals(decodedStrings[30])) {
                    apiUpgrade = (Boolean) map.get(key);
                }
                // The API key is forwarded only as a system property, and only when it is
                // non-empty; it is not passed to exportAll.
                if (key.equals(decodedStrings[48])) {
                    String apiKeyAsString = (String) map.get(key);
                    if (StringUtils.isNotEmpty(apiKeyAsString)) {
                        System.setProperty(decodedStrings[40], apiKeyAsString);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // With verifyOnly set, the raw params go to verifyDb, which parses them again with its own
        // table entries; none of the local values gathered here are used on that path.
        if (!verifyOnly) {
            TdLog.info(decodedStrings[41], outputFileName, migrateArgs, lastRevision, targetVersion, upgradeSettings);
            return exportAll(outputFileName, migrateArgs, lastRevision,
                targetVersion, allowVsx, taskId, ignoreWarnings, upgradeUsingCompoundTask,
                verifyAllServers, skipToolsCheckOnRemote, apiUpgrade);
        } else {
            return verifyDb(params);
        }
    }

    public CPUUID verifyDb(String params) {
        // Builds a standalone verification task instead of an export. The compound-task flag
        // follows the same two-key rule as in exportDb and is passed to the request as its
        // smart1Cloud setting.
        TdLog.info(decodedStrings[6], withoutApiKey(params, decodedStrings[11]));
        CPUUID taskId = null;
        CPUUID sessionId = null;
        String sessionName = null;
        String targetVersion = null;
        boolean upgradeUsingCompoundTask = false;
        boolean verifyAllServers = false;
        boolean apiUpgrade = false;
        boolean skipToolsCheckOnRemote = false;
        String migrateArgs = null;

        ObjectMapper mapper = new ObjectMapper();
        try {
            Map map = mapper.readValue(params, Map.class);

            for (Object o : map.keySet()) {
                String key = (String) o;
                if (key.equals(decodedStrings[19])) {
                    targetVersion = (String) map.get(key);
                }
                if (key.equals(decodedStrings[5])) {
                    taskId = CPUUID.fromString((String) map.get(key));
                }
                if (key.equals(decodedStrings[8])) {
                    // Only true sets the property; false leaves whatever value the property
                    // already had, including one left by an earlier call.
                    if ((Boolean) map.get(key)) {
                        System.setProperty(decodedStrings[17], decodedStrings[15]);
                    }
                }
                if (key.equals(decodedStrings[14])) {
                    migrateArgs = (String) map.get(key);
                }
                if (key.equals(decodedStrings[16]) && decodedStrings[12].equals(map.get(key))) {
                    upgradeUsingCompoundTask = true;
                }
                if (key.equals(decodedStrings[9])) {
                    upgradeUsingCompoundTask = (Boolean) map.get(key);
                }
                if (key.equals(decodedStrings[7])) {
                    verifyAllServers = (Boolean) map.get(key);
                }
                if (key.equals(decodedStrings[10])) {
                    skipToolsCheckOnRemote = (Boolean) map.get(key);
                }
                if (key.equals(decodedStrings[18])) {
                    apiUpgrade = (Boolean) map.get(key);
                }
                if (key.equals(decodedStrings[11])) {
                    String apiKeyAsString = (String) map.get(key);
                    if (StringUtils.isNotEmpty(apiKeyAsString)) {
                        System.setProperty(decodedStrings[13], apiKeyAsString);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // The verification task is started directly on the pool, with no task-notification step
        // and no queue.
        ExportVerificationTask exportParallelTask = new ExportVerificationTask();
        ExportVerificationTaskRequest request = new ExportVerificationTaskRequest();

        request
                .setUpgradeVerificationProvider(upgradeVerificationProvider)
                .setStandaloneVerify(true)
                .setMigrateArgs(migrateArgs)
                .setSmart1Cloud(upgradeUsingCompoundTask)
                .setVerifyAllServers(verifyAllServers)
                .setSkipToolsCheckOnRemote(skipToolsCheckOnRemote)
                .setApiUpgrade(apiUpgrade)
                .setTaskExecutor(taskExecutor)
                .setVersionIndependentInterface(versionIndependentInterface)
                .setMigrateUtils(this.migrateUtils)
                .setTaskId(taskId)
                .setVerifyCPDiagHandler(this.verifyCPDiagHandler)
                .setUpgradeStatsUtils(upgradeStatsUtils)
                .setTargetVersion(targetVersion);

        exportParallelTask.init(request);
        taskExecutor.execute(exportParallelTask);
        return exportParallelTask.getTaskId();
    }

    /** The parameters for the log, with the value of the API key hidden; nothing of parameters that cannot be read. */
    private static String withoutApiKey(String params, String apiKeyName) {
        // Round-trips the JSON through a Jackson map, so only the value under the key changes. For
        // example, {"a":1,"k":"s"} with key k is written back as {"a":1,"k":"***"}, and key order
        // is kept because the map Jackson builds is ordered.
        ObjectMapper mapper = new ObjectMapper();
        try {
            Map map = mapper.readValue(params, Map.class);
            if (map.containsKey(apiKeyName)) {
                map.put(apiKeyName, "***");
            }
            return mapper.writeValueAsString(map);
        } catch (IOException e) {
            return "";
        }
    }

    private CPUUID exportAll(String outputFileName, String migrateArgs, boolean lastRevision, String targetVersion,
                             boolean allowVsx, CPUUID taskId, boolean ignoreWarnings, boolean upgradeUsingCompoundTask,
                             boolean verifyAllServers, boolean skipToolsCheckOnRemote, boolean apiUpgrade) {

        // One task covers every domain that getDomainsForExport returns. The list is fetched now,
        // on the calling thread, so a lookup failure throws here before anything is scheduled.
        final ExportMultiDomainsTask exportMultiDomainsTask = new ExportMultiDomainsTask();
        ExportMultiDomainsTaskRequest request = new ExportMultiDomainsTaskRequest();

        // Some options are stored under other names: allowVsx goes into setDoNotArchive, and
        // upgradeUsingCompoundTask goes into setSmart1Cloud.
        request
                .setDomains(getDomainsForExport())
                .setUpgradeVerificationProvider(upgradeVerificationProvider)
                .setApplicationContext(applicationContext)
                .setOutputFileName(outputFileName)
                .setExclusionClasses(exclusionClasses)
                .setCandidateClasses(candidateClassesUtil.getSetCandidateClasses())
                .setUpgradeTaskListManager(upgradeTaskListManager)
                .setUpgradeCpdiagHandler(this.upgradeCpdiagHandler)
                .setMigrateUtilsSvc(migrateUtilsSvc)
                .setDomainMigrateSvc(domainMigrateSvc)
                .setMigrateExtraDataSvc(migrateExtraDataSvc)
                .setUpgradeExportDiffFiler(upgradeExportDiffFiler)
                .setWorkSessionUtils(workSessionUtils)
                .setLastRevision(lastRevision)
                .setDoNotArchive(allowVsx)
                .setIpsFlowManager(ipsFlowManager)
                .setIsSmcBackup(isSmcBackup())
                .setIgnoreWarnings(ignoreWarnings)
                .setSmart1Cloud(upgradeUsingCompoundTask)
                .setVerifyAllServers(verifyAllServers)
                .setSkipToolsCheckOnRemote(skipToolsCheckOnRemote)
                .setApiUpgrade(apiUpgrade)
                .setTaskExecutor(taskExecutor)
                .setMigrateUtils(this.migrateUtils)
                .setVerifyCPDiagHandler(verifyCPDiagHandler)
                .setMigrateArgs(migrateArgs)
                .setTarGzPath(outputFileName)
                .setTargetVersion(targetVersion)
                .setTaskId(taskId)
                .setUpgradeStatsUtils(this.upgradeStatsUtils)
                .setVersionIndependentInterface(versionIndependentInterface);

        exportMultiDomainsTask.init(request);
        // Executed on the pool immediately, with no queue and no task-notification step.
        taskExecutor.execute(exportMultiDomainsTask);
        return exportMultiDomainsTask.getTaskId();
    }

    private List<CPUUID> getDomainsForExport() {
        // A DomainNotFoundException from the server lookup is logged with the domain name and
        // rethrown as CpmGeneralException with the original as its cause, which stops exportAll.
        List<DomainBase> domains = null;
        try {
            domains = versionIndependentInterface.getDomainsOnCurrentMds();
            return getRelevantDomainIds(domains);

        } catch (DomainNotFoundException e) {
            TdLog.error(decodedStrings[27], e.getDomainName(), e.getMessage());
            throw new CpmGeneralException(decodedStrings[28], null, decodedStrings[29], e);
        }
    }

    private List<CPUUID> getRelevantDomainIds(List<DomainBase> domains){
        // Keeps the order of the server's list. A list holding the domain with the data-domain
        // constant id, then A and B, yields [A, B]; each skipped domain is logged by name.
        List<CPUUID> domainIds = new ArrayList<>();
        for (DomainBase domain:domains) {
            if(skipDomain(domain)){
                TdLog.info(decodedStrings[82], domain.getName());
            }
            else{
                domainIds.add(domain.getObjId());
            }

        }
        return domainIds;
    }

    /*
    Do not export the :
    a. smcDomain - CheckpointDataDomain
    b. the GlobalDomain when this is not a multi-domain server
    c. if we are logServer we do not want to export/import IPSDomains
     */
    private boolean skipDomain(DomainBase domain) {
        // Evaluation short-circuits, so isLogServer is asked only when the id equals the IPS
        // domain constant; a null domain returns false.
        if (domain != null && (domain.getObjId().equals(ObjectsConstants.Domains.CHECK_POINT_DATA_DOMAIN) ||
                skipGlobalInSecondary(domain) ||
                (domain.getObjId().equals(ObjectsConstants.Domains.IPS_DOMAIN) &&
                        versionIndependentInterface.isLogServer())))
            return true;
        return false;
    }

    private boolean skipGlobalInSecondary(DomainBase domain) {
        // A domain typed GLOBALDOMAIN is skipped when isMultiDomain is false and kept on a
        // multi-domain server.
        if (domain.getDomainType().equals(DomainType.GLOBALDOMAIN) && !versionIndependentInterface.isMultiDomain())
            return true;
        return false;
    }

    private void createTaskForExportLocalDomainTask(ExportLocalDomainTask exportTask, int percent, String message) {
        // Runs the notification calls inside an admin session. Any Throwable, including one from
        // activation, is logged and swallowed, so the caller still schedules the export. The
        // finally block deactivates by id when activation returned a non-empty id; otherwise it
        // uses the no-argument deactivate, which also covers activation throwing before sessionId
        // was assigned.
        String sessionId = "";
        try {
            sessionId = versionIndependentInterface.activateAdminSession();
            exportTask.createNewExportTask();
            exportTask.updateExportTask(TaskNotificationStatus.INPROGRESS, percent, message);
        } catch (Throwable e) {
            TdLog.error(logger, e, decodedStrings[0]);
        } finally {
            if(sessionId != null && !sessionId.isEmpty()) {
                versionIndependentInterface.deactivateAdminSession(sessionId);
            }
            else{
                versionIndependentInterface.deactivateAdminSession();
            }
        }
    }


    // Setters / Getters

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        // Must be set before any entry method runs, since every export path and the login methods
        // use it.
        this.versionIndependentInterface = versionIndependentInterface;
    }

    public void setExclusionClasses(ExclusionClasses exclusionClasses) {
        this.exclusionClasses = exclusionClasses;
    }

    public void setTaskExecutor(ThreadPoolTaskExecutor taskExecutor) {
        // Every export and verification path executes or hands on tasks through this pool.
        this.taskExecutor = taskExecutor;
    }

    public void setUpgradeTaskListManager(UpgradeTaskListManager upgradeTaskListManager) {
        this.upgradeTaskListManager = upgradeTaskListManager;
    }

    public void setMigrateUtils(MigrateUtils migrateUtils) {
        this.migrateUtils = migrateUtils;
    }

    public void setCandidateClassesUtil(CandidateClassesUtil candidateClassesUtil) {
        this.candidateClassesUtil = candidateClassesUtil;
    }

    public void setMigrateExtraDataSvc(MigrateExtraDataSvc migrateExtraDataSvc) {
        this.migrateExtraDataSvc = migrateExtraDataSvc;
    }

    public void setMigrateUtilsSvc(MigrateUtilsSvc migrateUtilsSvc) {
        this.migrateUtilsSvc = migrateUtilsSvc;
    }

    public void setUpgradeCpdiagHandler(UpgradeCpdiagHandler upgradeCpdiagHandler) {
        this.upgradeCpdiagHandler = upgradeCpdiagHandler;
    }

    public void setVerifyCPDiagHandler(VerifyCPDiagHandler verifyCPDiagHandler) {
        this.verifyCPDiagHandler = verifyCPDiagHandler;
    }

    public void setUpgradeExportDiffFiler(UpgradeExportDiffFiler upgradeExportDiffFiler) {
        this.upgradeExportDiffFiler = upgradeExportDiffFiler;
    }

    public void setWorkSessionUtils(WorkSessionUtils workSessionUtils) {
        this.workSessionUtils = workSessionUtils;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        // Only exportDomain reads this, to choose between the MDS and the SMC path.
        this.serverConfiguration = serverConfiguration;
    }

    public void setIpsFlowManager(IpsFlowManager ipsFlowManager) {
        this.ipsFlowManager = ipsFlowManager;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // Spring calls this because the class implements ApplicationContextAware; the context is
        // forwarded into export requests.
        this.applicationContext = applicationContext;
    }

    public void setEnvVariablesMgr(EnvVariablesMgr envVariablesMgr) {
        // Needed only by exportForSMCBackup for its VSX rule.
        this.envVariablesMgr = envVariablesMgr;
    }

    public void setQuerySvc(QuerySvc querySvc) {
        this.querySvc = querySvc;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }

    public void setExportDomainQueue(ExportDomainQueue exportDomainQueue) {
        // Used by export and exportForSMCBackup whenever an upgrade task queue exists.
        this.exportDomainQueue = exportDomainQueue;
    }

    public boolean isSmcBackup() {
        // Delegates on every call, so the value reflects versionIndependentInterface at the moment
        // a request is built; exportSmc and exportAll put it into their requests.
        return versionIndependentInterface.isSmcBackup();
    }

    public void setPsqlUtils(PsqlUtils psqlUtils) {
        this.psqlUtils = psqlUtils;
    }

    public void setUpgradeVerificationProvider(UpgradeVerificationProvider upgradeVerificationProvider) {
        this.upgradeVerificationProvider = upgradeVerificationProvider;
    }

    public void setUpgradeStatsUtils(UpgradeStatsUtils upgradeStatsUtils) {
        this.upgradeStatsUtils = upgradeStatsUtils;
    }

    public void setNewUpgradeManager(NewUpgradeManager newUpgradeManager) {
        // Needed before any export call that leaves out the target version, since the default
        // comes from here.
        this.newUpgradeManager = newUpgradeManager;
    }

    /**
     * Filled once during class initialization. Methods refer to entries only by position, so
     * inserting or removing an entry shifts every later index and changes which key or message
     * each call uses.
     */
    private static final String[] decodedStrings = new String[] {decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars(""))};

    // Converts the encoded text to chars; a one-char text gets an extra xor with 0x69.
    private static char[] toXorChars(String encoded) {
        char[] chars = encoded.toCharArray();
        // This xor happens before decodeString applies its per-position xor, so a single char is
        // xored twice in total.
        if (chars.length == 1) {
            chars[0] ^= 0x69;
        }
        return chars;
    }

    // Xors each char with a five-value repeating key and interns the result.
    private static String decodeString(char[] chars) {
        // Works in place on the given array and picks the key by position mod 5. For example,
        // position 7 gives 7 % 5 = 2 and uses 30, and position 10 wraps back to 68.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
