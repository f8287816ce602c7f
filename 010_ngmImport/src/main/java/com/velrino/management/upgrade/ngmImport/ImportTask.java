package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.FileUtils;
import com.velrino.infrastructure.utils.TarGzArchiver;
import com.velrino.management.coresvc.DomainWorkSessionSvc;
import com.velrino.management.coresvc.FwmProxyManager;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.RulebaseCrudSvc;
import com.velrino.management.coresvc.TaskSvc;
import com.velrino.management.coresvc.UpgradeManager;
import com.velrino.management.coresvc.WorkSessionMgmtSvc;
import com.velrino.management.coresvc.annotations.SyncWriteOperation;
import com.velrino.management.coresvc.ngm_api.ExportImportDomainTaskDetails;
import com.velrino.management.coresvc.ngm_api.UpgradeTaskDetails;
import com.velrino.management.coresvc.ngm_api.ValidationsSvc;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotification;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotificationStatus;
import com.velrino.management.dle.aspects.OperationSyncAspect;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.dlecommon.ngm_api.DomainWorkSession;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.UpgradeDefaultDatabaseManager;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;
import com.velrino.management.upgrade.common.GenerateUpgradeReportTimerTask;
import com.velrino.management.upgrade.common.MigrateType;
import com.velrino.management.upgrade.common.MigrateUtils;
import com.velrino.management.upgrade.common.UpgradeCpdiagHandler;
import com.velrino.management.upgrade.common.UpgradeStatsUtils;
import com.velrino.management.upgrade.common.impl.RulebaseInstruction;
import com.velrino.management.upgrade.common.impl.Utils;
import com.velrino.management.upgrade.common.impl.VersionIndependentUnattendedTask;
import com.velrino.management.upgrade.common.itf.ObjectStoreUpgradeInterface;
import com.velrino.management.upgrade.itf.AsyncUpgradeRule;
import com.velrino.management.upgrade.itf.AuditLogImportSvc;
import com.velrino.management.upgrade.itf.ImportDomainProvider;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.itf.MigrateUtilsSvc;
import com.velrino.management.upgrade.itf.ReplaceObjIdManagerSvc;
import com.velrino.management.upgrade.itf.UpgradeDomainSvc;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.itf.UpgradeVersionManager;
import com.velrino.management.upgrade.ngmImport.rulebases.RulebaseImport;
import com.velrino.management.upgrade.objects.ChangeMachinesIpRequest;
import com.velrino.management.upgrade.objects.DeletedDefaultObjectsData;
import com.velrino.management.upgrade.objects.DomainServerUpgradeStatus;
import com.velrino.management.upgrade.objects.DomainsByUIDAndType;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgrade.objects.UpgradeEnvironmentForDomain;
import com.velrino.management.upgrade.objects.UpgradeEnvironmentForRevision;
import com.velrino.management.upgrade.objects.UpgradeMachineState;
import com.velrino.management.upgrade.objects.UpgradeProcess;
import com.velrino.management.upgrade.objects.UpgradeRuleData;
import com.velrino.management.upgrade.objects.UpgradeStatsData;
import com.velrino.management.upgrade.objects.UpgradeVersionInfo;
import com.velrino.objects.Folder;
import com.velrino.objects.rulebase.RulebaseEntity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

/**
 * The import job of the upgrade: imports an export (a tar.gz, or a folder it was already extracted
 * to) into this server. Domain by domain (the system domain first), it creates the domain, replays
 * the exported revisions through the upgrade rules, rebuilds the rulebases, applies the audit logs
 * and tags each imported revision; the task, the statistics and the upgrade report follow the run.
 */
public class ImportTask extends VersionIndependentUnattendedTask {

    /**
     * Shared by every instance; the static operation bodies log through it too.
     */
    protected static final CPLogger logger = new CPLogger(ImportTask.class);

    /** Host bean the object store interface delegates to. */
    private static final String OBJECT_STORE_BEAN = "objectStoreSession";
    /** Names of the extra-data items the import reads (keys of the extra-data configuration). */
    private static final String VERSION_EXTRA_DATA = "UpgradeVersionInfo";
    /**
     * Read from the import root with no domain by readMachineState; it answers which domains are
     * active and primary on this server.
     */
    private static final String MACHINE_STATE_EXTRA_DATA = "UpgradeMachineState";
    /**
     * Read per domain, from the domain's own folder, by handleDefaultObjects.
     */
    private static final String DELETED_DEFAULT_OBJECTS_EXTRA_DATA = "DeletedDefaultObjects";
    /**
     * Added to the archive's file name to name the folder the archive is unpacked into.
     */
    private static final String EXTRACT_DIR_SUFFIX = "_import";
    /**
     * Label of the single revision tagged in the system domain once every domain is in.
     */
    private static final String UPGRADE_REVISION_LABEL = "Upgrade";
    /**
     * Logger whose level turnDebugs raises to FINE for the length of the import and then resets.
     */
    private static final String UPGRADE_LOGGER = "com.velrino.management.upgrade";
    /** Progress at which every domain is imported and only the post-upgrade step is left. */
    private static final int POST_INSTALL_PROGRESS = 90;

    /**
     * Static join points, one per aspect-wrapped operation, filled by ajc$preClinit; each
     * operation builds its runtime join point from its own entry, so an entry and its operation
     * must stay paired.
     */
    private static JoinPoint.StaticPart ajc$tjp_0, ajc$tjp_1, ajc$tjp_2, ajc$tjp_3, ajc$tjp_4, ajc$tjp_5, ajc$tjp_6,
            ajc$tjp_7, ajc$tjp_8, ajc$tjp_9, ajc$tjp_10, ajc$tjp_11, ajc$tjp_12, ajc$tjp_13, ajc$tjp_14, ajc$tjp_15,
            ajc$tjp_16, ajc$tjp_17, ajc$tjp_18, ajc$tjp_19, ajc$tjp_20, ajc$tjp_21, ajc$tjp_22, ajc$tjp_23, ajc$tjp_24,
            ajc$tjp_25;

    static {
        // Must run before any wrapped operation is called, since every one of them reads its
        // static join point.
        ajc$preClinit();
    }

    /**
     * Source of every service bean, resolved once in initBeans, and also placed in the
     * UpgradeEnvironment so rules can reach beans.
     */
    protected ApplicationContext applicationContext;
    /**
     * Runs the local-domain imports and the async pre-revision rules.
     */
    protected AsyncTaskExecutor taskExecutor;
    /**
     * Archive to import; null when the constructor was given an already extracted folder.
     */
    protected File importFile;
    /**
     * Folder of the extracted export: null until runImport unpacks importFile, then set again by
     * doImport to the path it imports.
     */
    protected String importPath;
    /** Set when the task of an earlier, interrupted run of this import is found in progress. */
    protected boolean aborted;

    /**
     * Store behind the objectStoreSession bean, used to switch domains, tag revisions and read
     * domain versions.
     */
    protected ObjectStoreUpgradeInterface objectStore;
    protected UpgradeManager upgradeManager;
    /**
     * Shared record that setDomainIdMigrateTo writes the target domain and the restore flag into.
     */
    protected DomainMigrateSvcEx domainMigrateSvcEx;
    protected UpgradeStatsUtils upgradeStatsUtils;
    protected UpgradeCpdiagHandler cpdiagHandler;
    /**
     * Null when the statistics utility made no report task; then no timer is scheduled and no
     * report is written.
     */
    protected GenerateUpgradeReportTimerTask reportTimerTask;
    /** Domains whose validations are held in batch mode until their import is over. */
    protected final Set<CPUUID> activeUuids = Collections.synchronizedSet(new LinkedHashSet<CPUUID>());

    // error state of the concurrent domain imports, set by ImportTask$1
    volatile boolean importFailed;
    /**
     * Domain blamed when the import fails: doImport sets it to the system domain and then to each
     * non-local domain before its import, and failure statistics are recorded against it.
     */
    volatile CPUUID lastUuid;
    /**
     * Cause attached to the final exception when importFailed is set.
     */
    volatile Throwable error;

    /**
     * Only logged when the task starts.
     */
    private final String requestParams;
    /**
     * Handed to ImportUtils.setIsSync at the start of runTask.
     */
    private final boolean executeImmediately;
    private String migrateArgs;
    /**
     * Put into the environment for the rules and given to the statistics when the run starts.
     */
    private final ChangeMachinesIpRequest changeMachinesIpRequest;
    private final boolean enableCloudSharing;
    /**
     * Passed with the target domain to DomainMigrateSvcEx, where it decides whether the migration
     * counts as an import or a restore.
     */
    private final boolean restore;
    private final boolean startFwm;
    /**
     * Only changes the display name of the task.
     */
    private final boolean sharedDomains;

    private ObjectCrudSvc objectCrudSvc;
    private TaskSvc taskSvc;
    private RulebaseCrudSvc rulebaseCrudSvc;
    private ValidationsSvc validationsSvc;
    private WorkSessionMgmtSvc workSessionMgmtSvc;
    private DomainWorkSessionSvc domainWorkSessionSvc;
    private PartiallyUpgradedSvcImpl partiallyUpgradedSvc;
    private FwmProxyManager fwmProxyManager;
    private VersionIndependentInterface versionIndependentInterface;
    private UpgradeRulesProvider upgradeRulesProvider;
    private UpgradeRulesPrePostProvider upgradeRulesPrePostProvider;
    private AuditLogImportSvc auditLogImport;
    private MigrateExtraDataSvc migrateExtraDataSvc;
    private ReplaceObjIdManagerSvc replaceObjIdManagerSvc;
    private UpgradeDomainSvc upgradeDomainSvc;
    private UpgradeVersionManager upgradeVersionManager;
    private UpgradeDefaultDatabaseManager upgradeDefaultDatabaseManager;
    private MigrateUtilsSvc migrateUtilsSvc;
    private MigrateUtils migrateUtils;
    private ImportObjectMapper importObjectMapper;

    /**
     * Loaded in the constructor when a task with this id exists, so a rerun keeps updating the
     * same notification, start time included, instead of making a new one.
     */
    private TaskNotification taskNotification;
    /**
     * Cancelled when runImport ends, whatever the outcome.
     */
    private Timer reportTimer;
    /**
     * Set by initUpgradeStatsObjects to the installed upgrade tools version name and used for
     * domain statistics and for the migrate tool.
     */
    private String targetVersion;
    /**
     * Base environment, used directly by the pre- and post-upgrade steps and as the source of each
     * thread's copy.
     */
    private UpgradeEnvironment environment;
    /**
     * Per-thread copy set for the length of one domain's import; env() prefers it over the base
     * environment.
     */
    private final ThreadLocal<UpgradeEnvironment> threadEnvironment = new ThreadLocal<UpgradeEnvironment>();
    /** Revisions of different domains are imported one at a time: the rule providers keep per-revision state. */
    private final Object revisionLock = new Object();
    /**
     * Domains chosen for import, filled before any domain is imported; read later by
     * isActiveDomain, rule relevance, the work session update and the FWM port reload.
     */
    private final Map<CPUUID, DomainBase> importedDomains = new HashMap<CPUUID, DomainBase>();
    /**
     * Exported domain server per domain id; an active server replaces an inactive one already
     * kept.
     */
    private final Map<CPUUID, DomainServer> exportedDomainServers = new HashMap<CPUUID, DomainServer>();
    /**
     * Exported folders per domain id, each inner map going from folder id to full path.
     */
    private final Map<CPUUID, Map<CPUUID, String>> exportedFolders = new HashMap<CPUUID, Map<CPUUID, String>>();
    /**
     * Rule data carried by the export, merged into this server's data and used to tell which rule
     * versions already ran on the exporting server.
     */
    private final List<UpgradeRuleData> exportedRulesData = new ArrayList<UpgradeRuleData>();
    /**
     * Ids of finished domains; its size drives the progress percentage and it can grow from
     * several threads at once.
     */
    private final Set<CPUUID> completedDomains = Collections.synchronizedSet(new HashSet<CPUUID>());
    /**
     * Number of domains to import, non-local ones included; it is the divisor of the progress and
     * the way importActiveDomain spots the last domain of the list.
     */
    private int concurrentDomainsCount;

    /**
     * Import started on request: the task id can be handed back before the task runs.
     */
    public ImportTask(String requestParams, File importFile, CPUUID taskId, AsyncTaskExecutor taskExecutor,
                      ApplicationContext applicationContext, boolean enableCloudSharing, String migrateArgs,
                      ChangeMachinesIpRequest changeMachinesIpRequest, boolean restore, boolean startFwm, boolean sharedDomains) {
        // No ready folder and no immediate execution: the archive is unpacked when the task runs.
        this(requestParams, importFile, null, false, migrateArgs, changeMachinesIpRequest, taskId, taskExecutor,
                applicationContext, enableCloudSharing, restore, startFwm, sharedDomains);
    }

    public ImportTask(File importFile, boolean executeImmediately, String migrateArgs, ChangeMachinesIpRequest changeMachinesIpRequest,
                      CPUUID taskId, AsyncTaskExecutor taskExecutor, ApplicationContext applicationContext,
                      boolean enableCloudSharing, boolean restore, boolean startFwm, boolean sharedDomains) {
        // Same as the request form, without request parameters to log.
        this(null, importFile, null, executeImmediately, migrateArgs, changeMachinesIpRequest, taskId, taskExecutor,
                applicationContext, enableCloudSharing, restore, startFwm, sharedDomains);
    }

    /**
     * Import of an export already extracted to importRootDir.
     */
    public ImportTask(String importRootDir, boolean executeImmediately, String migrateArgs, ChangeMachinesIpRequest changeMachinesIpRequest,
                      CPUUID taskId, AsyncTaskExecutor taskExecutor, ApplicationContext applicationContext,
                      boolean enableCloudSharing, boolean restore, boolean startFwm) {
        // Nothing to unpack and nothing to delete afterwards; shared-domains mode is off.
        this(null, null, importRootDir, executeImmediately, migrateArgs, changeMachinesIpRequest, taskId, taskExecutor,
                applicationContext, enableCloudSharing, restore, startFwm, false);
    }

    private ImportTask(String requestParams, File importFile, String importPath, boolean executeImmediately, String migrateArgs,
                       ChangeMachinesIpRequest changeMachinesIpRequest, CPUUID taskId, AsyncTaskExecutor taskExecutor,
                       ApplicationContext applicationContext, boolean enableCloudSharing, boolean restore, boolean startFwm,
                       boolean sharedDomains) {
        this.requestParams = requestParams;
        this.importFile = importFile;
        this.importPath = importPath;
        this.executeImmediately = executeImmediately;
        this.migrateArgs = migrateArgs;
        this.changeMachinesIpRequest = changeMachinesIpRequest;
        // A random id is made when none is given; the task lookup below then finds nothing, so the
        // run counts as a fresh one.
        this.taskId = taskId != null ? taskId : CPUUID.randomCPUUID();
        this.taskExecutor = taskExecutor;
        this.applicationContext = applicationContext;
        this.enableCloudSharing = enableCloudSharing;
        this.restore = restore;
        this.startFwm = startFwm;
        this.sharedDomains = sharedDomains;
        // Beans come first: the interruption check below needs the task service.
        initBeans();
        this.aborted = isEarlierRunInterrupted();
    }

    private void initBeans() {
        // The object store is unwrapped from its host bean rather than looked up in the context
        // like the services below.
        objectStore = Utils.unwrapBean(ObjectStoreUpgradeInterface.class, OBJECT_STORE_BEAN);
        objectCrudSvc = applicationContext.getBean(ObjectCrudSvc.class);
        // The task service comes from ImportUtils, not from the application context.
        taskSvc = ImportUtils.getTaskSvc();
        rulebaseCrudSvc = applicationContext.getBean(RulebaseCrudSvc.class);
        validationsSvc = applicationContext.getBean(ValidationsSvc.class);
        workSessionMgmtSvc = applicationContext.getBean(WorkSessionMgmtSvc.class);
        domainWorkSessionSvc = applicationContext.getBean(DomainWorkSessionSvc.class);
        partiallyUpgradedSvc = applicationContext.getBean(PartiallyUpgradedSvcImpl.class);
        fwmProxyManager = applicationContext.getBean(FwmProxyManager.class);
        upgradeManager = applicationContext.getBean(UpgradeManager.class);
        versionIndependentInterface = applicationContext.getBean(VersionIndependentInterface.class);
        upgradeRulesProvider = applicationContext.getBean(UpgradeRulesProvider.class);
        upgradeRulesPrePostProvider = applicationContext.getBean(UpgradeRulesPrePostProvider.class);
        auditLogImport = applicationContext.getBean(AuditLogImportSvc.class);
        migrateExtraDataSvc = applicationContext.getBean(MigrateExtraDataSvc.class);
        replaceObjIdManagerSvc = applicationContext.getBean(ReplaceObjIdManagerSvc.class);
        domainMigrateSvcEx = applicationContext.getBean(DomainMigrateSvcEx.class);
        upgradeDomainSvc = applicationContext.getBean(UpgradeDomainSvc.class);
        upgradeVersionManager = applicationContext.getBean(UpgradeVersionManager.class);
        upgradeDefaultDatabaseManager = applicationContext.getBean(UpgradeDefaultDatabaseManager.class);
        migrateUtilsSvc = applicationContext.getBean(MigrateUtilsSvc.class);
        migrateUtils = applicationContext.getBean(MigrateUtils.class);
        importObjectMapper = applicationContext.getBean(ImportObjectMapper.class);
        upgradeStatsUtils = applicationContext.getBean(UpgradeStatsUtils.class);
        cpdiagHandler = applicationContext.getBean(UpgradeCpdiagHandler.class);
    }

    /**
     * True when a task with this id is in progress with progress above 0, meaning an earlier run
     * stopped midway; a task at 0%, or one that succeeded or failed, does not count.
     */
    private boolean isEarlierRunInterrupted() {
        // Reading the task needs an admin session, closed again in the finally block; the
        // notification read is kept in the field so createOrUpdateTask updates it instead of
        // creating another.
        String sessionId = ImportUtils.getSystemSessionManager().activateAdminSession();
        try {
            taskNotification = taskSvc.getTaskNotification(taskId);
            return taskNotification != null && TaskNotificationStatus.INPROGRESS.equals(taskNotification.getStatus())
                    && taskNotification.getProgressPercentage() > 0;
        } finally {
            ImportUtils.getSystemSessionManager().deactivateAdminSession(sessionId);
        }
    }

    @Override
    public CPUUID getTaskId() {
        return taskId;
    }

    @Override
    public CPUUID runTask() {
        // Set before anything else so the ImportUtils helpers know whether this run is
        // synchronous.
        ImportUtils.setIsSync(executeImmediately);
        TdLog.info(logger, "Import task {} started, request {}", taskId, requestParams);
        String sessionId = ImportUtils.getSystemSessionManager().activateAdminSession();
        try {
            // An interrupted run that reached 90% had imported every domain, so only its
            // post-upgrade steps run; below that the whole import starts again. Example: a run
            // stopped at 59% goes to runImport, one stopped at 90% goes to
            // runMajorUpgradePostInstall.
            if (aborted && shouldRunUpgradePostInstall()) {
                runMajorUpgradePostInstall();
            } else {
                runImport();
            }
        } finally {
            // Clears the task that createOrUpdateTask published to ImportUtils, even after a
            // failure.
            ImportUtils.setTask(null);
            ImportUtils.getSystemSessionManager().deactivateAdminSession(sessionId);
        }
        return taskId;
    }

    /**
     * The task goes to 5%, the archive is unpacked when needed, statistics start, doImport runs,
     * and the report and final task state follow; the task always ends at 100% as SUCCEEDED or
     * FAILED.
     */
    private void runImport() {
        boolean succeeded = false;
        boolean extracted = false;
        String message;
        // Debug logging stays on for the whole run and is switched off in the finally block.
        turnDebugs(true);
        try {
            createOrUpdateTask(5, "Import started");
            // Only a folder unpacked here is deleted at the end; a folder handed to the
            // constructor is left in place.
            if (importPath == null) {
                importPath = extractImportFile().getPath();
                extracted = true;
            }
            // A fresh timer per run; the statistics target version is the version of the installed
            // upgrade tools.
            initUpgradeStatsObjects(new Timer(), getInstalledVersionUpgradeTools());
            doImport(importPath);
            finalizeUpgradeStatsAllDomain();
            succeeded = true;
            message = "Import succeeded";
        } catch (Throwable e) {
            TdLog.error(logger, e, "Import task {} failed", taskId);
            // Statistics of the whole import and of the domain in lastUuid are marked failed.
            handleStatisticsWhenImportFails(e, lastUuid);
            // Releases the validation batch mode of any domain whose import stopped midway.
            unsuppressDomainsValidations();
            message = "Import failed: " + e.getMessage();
        } finally {
            if (reportTimer != null) {
                reportTimer.cancel();
            }
            turnDebugs(false);
        }
        // The report is produced after the outcome is known, on success and failure alike, and may
        // be null when no report task exists.
        String reportPath = generateUpgradeReport();
        if (upgradeStatsUtils.getUpgradeStatsAllDomains() != null) {
            cpdiagHandler.UpgradeStatsToCPDiag(UpgradeCpdiagHandler.Phase.IMPORT);
            // The report path text is appended only when all-domain statistics exist.
            message += upgradeStatsUtils.getFinalReportPathMessage(reportPath, message);
        }
        createOrUpdateTask(100, message, succeeded ? TaskNotificationStatus.SUCCEEDED : TaskNotificationStatus.FAILED);
        // Runs after the final task update, so the unpacked folder is still present while the
        // report is produced.
        if (extracted) {
            FileUtils.deleteDir(new File(importPath));
        }
    }

    private File extractImportFile() throws IOException {
        // The folder sits beside the archive and is named after it: /data/export.tgz is unpacked
        // into /data/export.tgz_import.
        File workDir = new File(importFile.getParentFile(), importFile.getName() + EXTRACT_DIR_SUFFIX);
        TdLog.info(logger, "Extracting {} to {}", importFile, workDir);
        TarGzArchiver.extractTar(importFile, workDir);
        return workDir;
    }

    /**
     * Imports the extracted export found at path: every domain it holds that this server should get.
     */
    protected void doImport(String path) throws Exception {
        // Subclasses may call this with their own folder, so the field is set here rather than
        // relying on runImport.
        importPath = path;
        // Until the first domain starts, a failure is blamed on the system domain.
        lastUuid = ObjectsConstants.Domains.SYSTEM_DOMAIN;
        TdLog.info(logger, "Importing the export at {}", path);
        createOrUpdateTask(20, "Preparing the import");
        // Both hooks do nothing here; subclasses record id duplications in them before any object
        // is read.
        localDomainObjIdDuplications();
        addAllDuplications();
        // Also fills exportedDomainServers, exportedFolders and exportedRulesData, which the steps
        // below read.
        Map<CPUUID, DomainBase> extractedDomains = readSystemDomainExport();
        // A cloning subclass supplies both ids and the exported domain is then moved under the new
        // id; both are null here, so a full import changes nothing.
        CPUUID oldCloneId = getOldObjIdForCloneDomain();
        if (oldCloneId != null && extractedDomains.containsKey(oldCloneId)) {
            extractedDomains.put(getNewObjIdForCloneDomain(), extractedDomains.remove(oldCloneId));
        }
        List<DomainBase> sortedDomains = new ArrayList<DomainBase>(extractedDomains.values());
        // The sorted order becomes the import order of the non-local domains and the index each
        // domain gets in domainsData.
        Collections.sort(sortedDomains, new ImportTask$2(this));

        // The machine state is read before the environment is built, since the environment carries
        // it to every rule.
        UpgradeMachineState machineState = readMachineState();
        environment = createEnvironment(machineState);
        // Merges the exported rule data into this server's before the rules are set up.
        updateUpgradeRulesDataFromExport(exportedRulesData);
        // Sets up the rules and the class order for the path from the exported server version to
        // this server's version.
        initUpgradeRules();
        // Pre-upgrade steps run once, on the base environment, before any domain is imported.
        for (UpgradeRulePrePost rule : upgradeRulesPrePostProvider.getPreUpgradeRules()) {
            applyPrePostRule(rule);
        }

        List<CPUUID> sortedDomainIds = new ArrayList<CPUUID>();
        List<ImportTask$ConcurrentImportDomainData> domainsData = new ArrayList<ImportTask$ConcurrentImportDomainData>();
        for (DomainBase exported : sortedDomains) {
            CPUUID domainId = exported.getObjId();
            // By default only the log domain is left out.
            if (!shouldBeImported(domainId, machineState)) {
                TdLog.info(logger, "Domain {} is not imported", domainId);
                continue;
            }
            // Subclasses may return a domain other than the exported one, and the returned object
            // is what gets imported.
            DomainBase domain = getDomainBase(extractedDomains, domainId);
            initDomainClassFilters(domain, domainId, true);
            // Must come before isActiveDomain, which looks the domain's type up in
            // importedDomains.
            importedDomains.put(domainId, domain);
            sortedDomainIds.add(domainId);
            boolean active = isActiveDomain(machineState, domainId);
            // The global domain asks the global-primary hook; every other domain asks the machine
            // state about itself.
            boolean primary = ObjectsConstants.Domains.GLOBAL_DOMAIN.equals(domainId) ? isGlobalPrimary(machineState)
                    : machineState.isPrimaryCmaInDomain(domainId);
            DomainServer domainServer = exportedDomainServers.get(domainId);
            // Only active domains enter the environment's active map, with their server type, or
            // null when the export had no domain server for them.
            if (active) {
                environment.getActiveDomains().put(domainId, domainServer != null ? domainServer.getServerType() : null);
            }
            // The name-to-id map is complete for every imported domain before any of them is
            // imported, so rules can resolve domains that come later.
            environment.getDomainNameToIdMap().put(domain.getName(), domainId);
            domainsData.add(new ImportTask$ConcurrentImportDomainData(this, domainId, domain, domainServer, machineState,
                    active, primary, sortedDomainIds));
        }

        // the system, data and global domains go one by one, the local domains side by side
        List<ImportTask$ConcurrentImportDomainData> localDomains = new ArrayList<ImportTask$ConcurrentImportDomainData>();
        // The total includes the non-local domains, so the progress counts them as well.
        concurrentDomainsCount = domainsData.size();
        for (int index = 0; index < domainsData.size(); index++) {
            ImportTask$ConcurrentImportDomainData data = domainsData.get(index);
            // Local domains are set aside and imported in parallel once every non-local domain is
            // done.
            if (DomainType.LOCALDOMAIN.equals(data.getDomain().getDomainType())) {
                localDomains.add(data);
                continue;
            }
            // Set before each non-local import so a failure is blamed on that domain.
            lastUuid = data.getDomainId();
            // Runs on this thread; an exception leaves the loop and fails the whole import.
            doConcurrentImportDomain(index, data);
            // Counted only after success, since an exception skips this line.
            updateConcurrentImportDomainCompleted(data.getDomainId(), true);
        }
        List<Future<CPUUID>> futures = new ArrayList<Future<CPUUID>>();
        for (ImportTask$ConcurrentImportDomainData data : localDomains) {
            // The index is the domain's position in domainsData, not in localDomains, so the
            // last-domain test in importActiveDomain compares against the full count.
            futures.add(taskExecutor.submit(new ImportTask$1(this, domainsData.indexOf(data), data)));
        }
        // Waits for the local domains in submission order; an exception thrown out of a task
        // surfaces here wrapped in ExecutionException.
        for (Future<CPUUID> future : futures) {
            future.get();
        }
        // The flag set by the local-domain tasks becomes one exception naming lastUuid, with the
        // stored error as cause, so the post-upgrade steps never run after a failed domain.
        if (importFailed) {
            throw new Exception("Import of domain " + lastUuid + " failed", error);
        }

        // Post-upgrade steps run once on the base environment, after every domain.
        for (UpgradeRulePrePost rule : upgradeRulesPrePostProvider.getPostUpgradeRules()) {
            applyPrePostRule(rule);
        }
        // Adds every imported domain id to the task's own work session.
        updateSystemDomainWorkSession();
        // One tag over the system domain marks the end of the import; the object store is left
        // switched to the system domain.
        tagRevision(UPGRADE_REVISION_LABEL);
        // Only on request, the ports of every imported domain, standby ones included, are reloaded
        // from the database.
        if (startFwm) {
            for (CPUUID domainId : importedDomains.keySet()) {
                fwmProxyManager.reloadFwmPortsFromDBForDomain(domainId);
            }
        }
        // Reaching 90% is what lets a rerun after an interruption go straight to the post-upgrade
        // step.
        createOrUpdateTask(POST_INSTALL_PROGRESS, "All domains imported");
        TdLog.info(logger, "Import of {} finished, {} domains imported", path, sortedDomainIds.size());
    }

    /**
     * Imports one domain; the local domains run this on the task executor (see ImportTask$1).
     */
    void doConcurrentImportDomain(int index, ImportTask$ConcurrentImportDomainData data) throws Exception {
        CPUUID domainId = data.getDomainId();
        DomainBase domain = data.getDomain();
        // Each thread gets its own copy, so the current domain, revision and path set during this
        // import do not disturb domains running at the same time.
        threadEnvironment.set(copyEnvironment(environment));
        // Executor threads need their own admin session; it is closed in the finally block
        // together with the thread's environment.
        String sessionId = ImportUtils.getSystemSessionManager().activateAdminSession();
        try {
            env().setCurrDomain(domainId);
            env().setCurrServerType(data.getDomainServer() != null ? data.getDomainServer().getServerType() : null);
            // Two statistics records start for the domain: one by id text and name with the target
            // version, one by id.
            upgradeStatsUtils.collectInitImportDataPerDomain(domainId.toString(), domain.getName(), targetVersion);
            upgradeStatsUtils.collectInitImportDataDomain(domainId);
            // Progress counts the domains finished so far. Example: with 6 domains and 3 done, 30
            // + 59 * 3 / 6 gives 59 with integer division.
            createOrUpdateTask(domainsProgress(completedDomains.size(), concurrentDomainsCount), getTaskDescription(domain.getName()));
            // Each domain's export sits in a folder named by its id under the import root.
            File domainDir = new File(importPath, domainId.toString());
            // A standby domain is only created; its revisions are not replayed.
            if (!data.isActiveDomain()) {
                doImportStandbyDomain(domain, domain.getName(), domainDir, data.getDomainServer());
            } else {
                importActiveDomain(index, data, domainDir);
            }
            // Marks the domain's statistics succeeded; when no record exists, nothing is marked.
            UpgradeStatsData stats = upgradeStatsUtils.getUpgradeStatsData(domainId.toString());
            if (stats != null) {
                stats.endStopWatch(UpgradeProcess.IMPORT);
                stats.setImportSucceeded(true);
                stats.setStatus("Succeeded");
            }
        } finally {
            ImportUtils.getSystemSessionManager().deactivateAdminSession(sessionId);
            // Removed so a pooled thread does not carry this domain's environment into its next
            // task.
            threadEnvironment.remove();
        }
    }

    private void importActiveDomain(int index, ImportTask$ConcurrentImportDomainData data, File domainDir) throws Exception {
        CPUUID domainId = data.getDomainId();
        DomainBase domain = data.getDomain();
        DomainServer domainServer = data.getDomainServer();
        // Only local and global domains are created; the others already exist on this server.
        if (isCreatedByImport(domain)) {
            // Hook that changes nothing here; subclasses adjust data before the domain is created.
            alterPartiallyUpgradedDataBeforeCreateDomain(domain);
            // The fifth argument is true only for the domain at the last position of domainsData,
            // whichever thread happens to run it.
            upgradeDomainSvc.createDomain(getEvaluatedDomainBase(domain), domainServer != null ? domainServer.getLegacyServer() : null,
                    true, shouldAddCmaToPortFile(), index == concurrentDomainsCount - 1, false);
        }
        // The migrate tool runs outside revisionLock, so local domains may run their tools in
        // parallel; everything that touches the rule providers waits for the lock.
        if (shouldRunMigrateTools(domainId)) {
            migrateUtils.runMigrateTool(getDomainIdForMigrateTool(domain), getMigratePath(importPath, domainId), MigrateType.Import,
                    migrateArgs, targetVersion, false);
        }
        // Held from folder setup to the system domain's server update, so a second domain starts
        // its rules only after this one has finished validating.
        synchronized (revisionLock) {
            // Creates the per-domain environment that upgradeDeltaRevision looks up later, so it
            // must precede importRevisions.
            fillInFoldersPerDomain(domainId);
            // true starts a fresh domain upgrade process in the validation service before batch
            // mode begins.
            startValidationBatchMode(domainId, true);
            boolean succeeded = false;
            try {
                // Order: pre-domain steps, revisions, default objects, post-domain steps, then the
                // references left incomplete while the domain was not yet in.
                runPreDomainUpgradeRules(domainId);
                importRevisions(domainId, domainDir, domainServer);
                handleDefaultObjects(domain);
                runPostDomainUpgradeRules(domainId);
                fixBrokenReferences(domainId);
                // Only the system domain updates this server's network objects, and primary here
                // means primary of the global domain.
                if (ObjectsConstants.Domains.SYSTEM_DOMAIN.equals(domainId)) {
                    updateMdsObjects(domainDir, isGlobalPrimary(data.getMachineHaState()), domainId);
                }
                // Reached only when every step above returned; any exception leaves it false.
                succeeded = true;
            } finally {
                // Batch mode ends even after a failure, but the post-upgrade validations run only
                // when succeeded is true.
                finishValidationBatchMode(succeeded, domainId);
            }
        }
        // The upgrade status is recorded only for domains that had an exported domain server, and
        // only after the lock is released.
        if (domainServer != null) {
            updateDomainServerUpgradeStatus(domainId, versionIndependentInterface.getCurrentMdsId(), domainServer.getLegacyServer(),
                    domain.getName());
        }
    }

    /** The system domain and the data domains exist on every server; the others are created by the import. */
    private boolean isCreatedByImport(DomainBase domain) {
        return DomainType.LOCALDOMAIN.equals(domain.getDomainType()) || DomainType.GLOBALDOMAIN.equals(domain.getDomainType());
    }

    /**
     * Revisions are replayed in the order these work sessions are read from the domain folder,
     * each revision in its own operations.
     */
    private void importRevisions(CPUUID domainId, File domainDir, DomainServer domainServer) {
        List<WorkSession> workSessions = readExportedObjects(domainDir, WorkSession.class);
        List<DomainWorkSession> domainWorkSessions = readExportedObjects(domainDir, DomainWorkSession.class);
        // May be null; then every revision with a folder is imported.
        ImportDomainProvider provider = upgradeDomainSvc.getImportDomainProvider(domainId);
        // True only for the first revision actually imported; revisions skipped before it leave it
        // as it is.
        boolean first = true;
        for (WorkSession workSession : workSessions) {
            File revisionDir = findRevisionDir(domainDir, workSession.getObjId());
            // A work session whose folder is missing is skipped without failing the domain.
            if (revisionDir == null) {
                TdLog.info(logger, "No data exported for revision {} of domain {}", workSession.getObjId(), domainId);
                continue;
            }
            if (provider != null && !provider.shouldImportWorkSession(domainId, workSession.getObjId(), env())) {
                TdLog.info(logger, "Revision {} of domain {} is skipped", workSession.getObjId(), domainId);
                continue;
            }
            DomainWorkSession domainWorkSession = null;
            // No break: when several domain work sessions point at the same work session, the last
            // one read wins.
            for (DomainWorkSession candidate : domainWorkSessions) {
                if (workSession.getObjId().equals(candidate.getWorkSessionId())) {
                    domainWorkSession = candidate;
                }
            }
            // Without an exported one, a new domain work session gets a random id and is linked to
            // the work session.
            if (domainWorkSession == null) {
                domainWorkSession = new DomainWorkSession();
                domainWorkSession.setObjId(CPUUID.randomCPUUID());
                domainWorkSession.setWorkSessionId(workSession.getObjId());
            }
            // Imports the revision in its own transaction; the tag and the batch triggers below
            // run in further ones.
            upgradeDeltaRevision(workSession, domainWorkSession, revisionDir, first, domainId, domainServer);
            tagRevision(workSession, domainWorkSession, domainId);
            // Batch triggers run once per revision, after its tag.
            runBatchTrigger(domainId);
            first = false;
        }
    }

    /** The folder holding the objects of a revision: named by its work session, in the domain folder or one below it. */
    private File findRevisionDir(File domainDir, CPUUID workSessionId) {
        // Looks first in the domain folder, then one level down in each subfolder, taking the
        // first match in listing order. Example: for session S, domain/S wins over domain/x/S;
        // with neither present the result is null.
        File direct = new File(domainDir, workSessionId.toString());
        if (direct.isDirectory()) {
            return direct;
        }
        // listFiles returns null for a missing or unreadable folder, which is treated as no match.
        File[] children = domainDir.listFiles();
        if (children != null) {
            for (File child : children) {
                File nested = new File(child, workSessionId.toString());
                if (child.isDirectory() && nested.isDirectory()) {
                    return nested;
                }
            }
        }
        return null;
    }

    /**
     * Reads the DomainBase, DomainServer, Folder and UpgradeRuleData objects of the system domain's export.
     */
    private Map<CPUUID, DomainBase> readSystemDomainExport() {
        // Keeps the order the domains were read in; doImport sorts them afterwards.
        Map<CPUUID, DomainBase> domains = new LinkedHashMap<CPUUID, DomainBase>();
        File systemDomainDir = new File(importPath, ObjectsConstants.Domains.SYSTEM_DOMAIN.toString());
        // Every revision of the system domain is scanned, so a domain read again in a later
        // revision replaces the earlier entry under the same id.
        for (WorkSession workSession : readExportedObjects(systemDomainDir, WorkSession.class)) {
            File revisionDir = findRevisionDir(systemDomainDir, workSession.getObjId());
            // A revision with no folder, or an unreadable one, is skipped.
            File[] files = revisionDir != null ? revisionDir.listFiles() : null;
            if (files == null) {
                continue;
            }
            for (File file : files) {
                // Only files whose first object belongs to one of the four classes are read in
                // full; the test uses isAssignableFrom, so subclasses count too.
                Class<?> cls = file.isFile() ? getExportedClass(file) : null;
                if (cls == null || !(DomainBase.class.isAssignableFrom(cls) || DomainServer.class.isAssignableFrom(cls)
                        || Folder.class.isAssignableFrom(cls) || UpgradeRuleData.class.isAssignableFrom(cls))) {
                    continue;
                }
                Iterator<JsonObject> objects = JsonUtils.readJsonFile(file);
                while (objects.hasNext()) {
                    Object object = objects.next().deserialize();
                    if (object instanceof DomainBase) {
                        domains.put(((DomainBase) object).getObjId(), (DomainBase) object);
                    } else if (object instanceof DomainServer) {
                        DomainServer server = (DomainServer) object;
                        // An active server always replaces the one kept; an inactive one is kept
                        // only while no server is recorded for its domain. Example: inactive then
                        // active keeps the active one, and active then inactive keeps the active
                        // one too.
                        if (server.isActive() || !exportedDomainServers.containsKey(server.getDomain())) {
                            exportedDomainServers.put(server.getDomain(), server);
                        }
                    } else if (object instanceof Folder) {
                        Folder folder = (Folder) object;
                        // The folders of every domain are listed in the system domain's export and
                        // grouped here by domain id.
                        if (!exportedFolders.containsKey(folder.getDomainId())) {
                            exportedFolders.put(folder.getDomainId(), new HashMap<CPUUID, String>());
                        }
                        exportedFolders.get(folder.getDomainId()).put(folder.getObjId(), folder.getFullPath());
                    } else if (object instanceof UpgradeRuleData) {
                        // Kept as read, duplicates included: initUpgradeRules keeps the last entry
                        // per rule id, while the merge into this server's data handles each entry
                        // in turn.
                        exportedRulesData.add((UpgradeRuleData) object);
                    }
                }
            }
        }
        TdLog.info(logger, "The export holds {} domains", domains.size());
        return domains;
    }

    /** The class of the objects an export file holds, read from its first object. */
    private Class<?> getExportedClass(File file) {
        // The file's class is taken from its first object alone; an empty file gives null, which
        // the callers skip.
        Iterator<JsonObject> objects = JsonUtils.readJsonFile(file);
        return objects.hasNext() ? objects.next().getObjectClass() : null;
    }

    /** The objects of the given class exported into the folder (the files named by the class). */
    private <T> List<T> readExportedObjects(File dir, Class<T> cls) {
        List<T> result = new ArrayList<T>();
        File[] files = dir.listFiles();
        // A missing folder gives an empty list, not an error.
        if (files == null) {
            return result;
        }
        for (File file : files) {
            String name = file.getName();
            // A file matches when its name starts with the class's canonical name and the next
            // character, if any, cannot continue an identifier. Example for a.b.WorkSession:
            // a.b.WorkSession.json and a.b.WorkSession match, a.b.WorkSessionData.json does not.
            if (file.isFile() && name.startsWith(cls.getCanonicalName())
                    && (name.length() == cls.getCanonicalName().length()
                    || !Character.isJavaIdentifierPart(name.charAt(cls.getCanonicalName().length())))) {
                // Objects of every matching file are appended, in listing order.
                result.addAll(JsonUtils.deserializeJsonFile(file, cls));
            }
        }
        return result;
    }

    private UpgradeMachineState readMachineState() {
        // Extra data stored at the import root, read with no domain id.
        return migrateExtraDataSvc.importExtraData(importPath, null, MACHINE_STATE_EXTRA_DATA);
    }

    private UpgradeEnvironment createEnvironment(UpgradeMachineState machineState) {
        UpgradeEnvironment upgradeEnvironment = new UpgradeEnvironment();
        // Rules reach beans through the application context carried here.
        upgradeEnvironment.setApplicationContext(applicationContext);
        upgradeEnvironment.setRootPath(importPath);
        upgradeEnvironment.setChangeIps(changeMachinesIpRequest);
        upgradeEnvironment.setMachineHaState(machineState);
        upgradeEnvironment.setEnableCloudSharing(enableCloudSharing);
        return upgradeEnvironment;
    }

    /** A copy for one thread: its own current domain and revision, the same maps. */
    private UpgradeEnvironment copyEnvironment(UpgradeEnvironment source) {
        // Starts from a new environment holding the same machine state and takes over the
        // domain-level data of the source; current domain, work session and path are then set by
        // this thread alone.
        UpgradeEnvironment copy = createEnvironment(source.getMachineHaState());
        copy.setActiveDomains(source.getActiveDomains());
        copy.setDomainNameToIdMap(source.getDomainNameToIdMap());
        copy.setDomainIdToCmaName(source.getDomainIdToCmaName());
        copy.setUpgradeEnvironmentPerDomain(source.getUpgradeEnvironmentPerDomain());
        copy.setSkipUepmActivation(source.isSkipUepmActivation());
        return copy;
    }

    private UpgradeEnvironment env() {
        // Outside a domain import, as in the pre- and post-upgrade steps, no copy is set and the
        // base environment is used.
        UpgradeEnvironment threadEnv = threadEnvironment.get();
        return threadEnv != null ? threadEnv : environment;
    }

    private void initUpgradeRules() throws ClassNotFoundException {
        // The exported server version comes from the version extra data at the import root.
        UpgradeVersionInfo versionInfo = migrateExtraDataSvc.importExtraData(importPath, null, VERSION_EXTRA_DATA);
        // Rule id to the versions of it that already ran on the exporting server; a repeated id
        // keeps its last entry.
        Map<CPUUID, Set<Integer>> versionsByUid = new HashMap<CPUUID, Set<Integer>>();
        for (UpgradeRuleData ruleData : exportedRulesData) {
            versionsByUid.put(ruleData.getRuleId(), ruleData.getRuleVersions());
        }
        upgradeRulesProvider.initUpgradeRulesAndClassesOrder(upgradeVersionManager.getUpgradePath(
                versionInfo.getServerVersion().getVersion(), migrateUtilsSvc.getServerVersion().getVersion()), versionsByUid);
    }

    private boolean isRelevantForDomain(Class<?> ruleClass, Map<Class<?>, DomainsByUIDAndType> relevantDomains, CPUUID domainId) {
        // A rule class with no entry applies to every domain. Otherwise it applies when the domain
        // id is listed, or when the domain's type is listed either as the enum or as its name; a
        // domain missing from importedDomains can match only by id. Example: a rule listed for
        // LOCALDOMAIN by name applies to every local domain.
        DomainsByUIDAndType relevant = relevantDomains.get(ruleClass);
        if (relevant == null) {
            return true;
        }
        DomainBase domain = importedDomains.get(domainId);
        DomainType type = domain != null ? domain.getDomainType() : null;
        return relevant.getReleventDomainsByUID().contains(domainId)
                || (type != null && (relevant.getReleventDomainsByType().contains(type)
                || relevant.getReleventDomainsByType().contains(type.name())));
    }

    /**
     * @return SKIP when one of the steps skips (for the steps of a type: its objects are not imported)
     */
    private UpgradeRuleAction applyPrePostRules(List<UpgradeRulePrePost> rules, CPUUID domainId) {
        // The current domain is set first so each step sees which domain it runs for.
        env().setCurrDomain(domainId);
        UpgradeRuleAction result = UpgradeRuleAction.UPGRADE;
        // No early exit: every relevant step runs even after one skips. Example: steps answering
        // UPGRADE, SKIP, UPGRADE all run and the result is SKIP.
        for (UpgradeRulePrePost rule : rules) {
            if (isRelevantForDomain(rule.getClass(), upgradeRulesPrePostProvider.getRelevantDomainsPerUpgradeRule(), domainId)
                    && UpgradeRuleAction.SKIP.equals(applyPrePostRule(rule))) {
                result = UpgradeRuleAction.SKIP;
            }
        }
        return result;
    }

    /**
     * Imports the objects, rulebases and audit logs exported for one revision of a domain.
     */
    private void importRevision(File revisionDir, CPUUID domainId) throws Exception {
        // Pre-revision steps run for their effects; their answers are not used.
        applyPrePostRules(upgradeRulesPrePostProvider.getPreRevisionUpgradeRules(), domainId);
        List<Future<UpgradeRuleAction>> asyncRules = new ArrayList<Future<UpgradeRuleAction>>();
        for (AsyncUpgradeRule rule : upgradeRulesPrePostProvider.getPreRevisionAsyncUpgradeRules()) {
            // Async steps start now and run alongside the object import; they are awaited before
            // the audit log of the revision is closed.
            asyncRules.add(taskExecutor.submit(rule.createTask(env())));
        }
        // Audit log handling opens here and closes after the async steps finish, bracketing every
        // object stored for this revision.
        auditLogImport.handleAuditLogForSingleRevisionStart(revisionDir, env());

        Map<Class<?>, List<JsonObject>> objectsByClass = new HashMap<Class<?>, List<JsonObject>>();
        // The file filter is built with the domain id; a null listing is treated as no files.
        File[] files = revisionDir.listFiles(new ImportTask$3(this, domainId));
        for (File file : files != null ? files : new File[0]) {
            if (!file.isFile()) {
                continue;
            }
            Iterator<JsonObject> objects = JsonUtils.readJsonFile(file);
            while (objects.hasNext()) {
                JsonObject object = objects.next();
                Class<?> cls = object.getObjectClass();
                // Only DleObject classes are imported here; rule data was already taken from the
                // system domain's export, and objects with no known class are dropped.
                if (cls == null || !DleObject.class.isAssignableFrom(cls) || UpgradeRuleData.class.equals(cls)) {
                    continue;
                }
                if (!objectsByClass.containsKey(cls)) {
                    objectsByClass.put(cls, new ArrayList<JsonObject>());
                }
                objectsByClass.get(cls).add(object);
            }
        }
        // The provider orders the classes it knows; classes it leaves out are appended afterwards
        // in the map's iteration order, which is unspecified.
        List<Class<?>> orderedClasses = upgradeRulesProvider.getOrderedClassesForRevision(objectsByClass.keySet());
        for (Class<?> cls : objectsByClass.keySet()) {
            if (!orderedClasses.contains(cls)) {
                orderedClasses.add(cls);
            }
        }
        for (Class<?> cls : orderedClasses) {
            // A pre-type step answering SKIP drops every object of that class in this revision,
            // and the post-type steps for it do not run.
            if (UpgradeRuleAction.SKIP.equals(applyPrePostRules(upgradeRulesPrePostProvider.getPreTypeUpgradeRules(cls), domainId))) {
                TdLog.info(logger, "Objects of {} skipped by a step of their type", cls.getName());
                continue;
            }
            // Folders, rulebase entities and the other objects take different storage paths; the
            // branch is chosen by isAssignableFrom, so subclasses follow their base class.
            if (Folder.class.isAssignableFrom(cls)) {
                updateJsonFolderObjects(objectsByClass.get(cls), cls, domainId);
            } else if (RulebaseEntity.class.isAssignableFrom(cls)) {
                upgradeJsonRulebaseEntities(objectsByClass.get(cls), cls, domainId);
            } else {
                upgradeJsonRegularObjects(objectsByClass.get(cls), cls, domainId);
            }
            applyPrePostRules(upgradeRulesPrePostProvider.getPostTypeUpgradeRules(cls), domainId);
        }

        // Rulebases live in a subfolder of the revision; when it is absent the listing is null and
        // this part is skipped.
        File[] rulebaseFiles = new File(revisionDir, RulebaseInstruction.RULEBASES_DIRECTORY).listFiles();
        if (rulebaseFiles != null) {
            RulebaseImport rulebaseImport = new RulebaseImport(rulebaseCrudSvc);
            for (File rulebaseFile : rulebaseFiles) {
                upgradeRulebase(rulebaseFile, rulebaseImport, domainId);
            }
            // Shared sections and child rulebases are attached only after every rulebase file of
            // the revision has been read.
            rulebaseImport.attachedSharedSections();
            rulebaseImport.attachChildRulebases();
        }

        // get() rethrows a failure of an async step, failing the revision.
        for (Future<UpgradeRuleAction> asyncRule : asyncRules) {
            asyncRule.get();
        }
        auditLogImport.handleAuditLogForSingleRevisionEnd();
        // Objects the audit log marks deleted are removed; one that cannot be deleted is only
        // logged, so the revision goes on.
        for (CPUUID deleted : auditLogImport.getDeletedObjects()) {
            try {
                objectCrudSvc.delete(deleted);
            } catch (Exception e) {
                TdLog.warn(logger, "Object {} deleted in the revision was not found: {}", deleted, e.getMessage());
            }
        }
    }

    protected void updateJsonFolderObjects(List<JsonObject> arrays, Class<?> objectClass, CPUUID domainId) throws Exception {
        // Every folder is upgraded first and only then stored; folders skipped by a rule are not
        // stored at all.
        List<DleObject> folders = new ArrayList<DleObject>();
        for (JsonObject json : arrays) {
            DleObject folder = upgradeDleObject(objectClass.asSubclass(DleObject.class), json, domainId);
            if (folder != null) {
                folders.add(folder);
            }
        }
        // The store sees the folders in the comparator's order, not in file order, one update per
        // folder.
        Collections.sort(folders, new ImportTask$4(this));
        for (DleObject folder : folders) {
            objectCrudSvc.update(folder);
        }
    }

    protected void upgradeJsonRegularObjects(List<JsonObject> arrays, Class<?> objectClass, CPUUID domainId) throws Exception {
        // Goes through the wrapped operation, so the whole class batch is upgraded and stored in
        // one transaction.
        upgradeJsonObjects(arrays, objectClass, domainId);
    }

    protected void upgradeJsonRulebaseEntities(List<JsonObject> arrays, Class<?> objectClass, CPUUID domainId) throws Exception {
        // Each kept entity is stored on its own through the rulebase service; this method opens no
        // transaction of its own and runs inside the revision's.
        for (JsonObject json : arrays) {
            DleObject entity = upgradeDleObject(objectClass.asSubclass(DleObject.class), json, domainId);
            if (entity != null) {
                rulebaseCrudSvc.updateEntity((RulebaseEntity) entity, null);
            }
        }
    }

    /**
     * Reads one exported object into its class and runs the upgrade rules of that class on it.
     *
     * @return the upgraded object, or null when a rule skips it
     */
    protected DleObject upgradeDleObject(Class<? extends DleObject> objectClass, JsonObject json, CPUUID domainId) throws Exception {
        // Masking and id replacement act on the JSON before any rule sees it.
        maskPrivateKeys(json, objectClass);
        replaceObjIdManagerSvc.replaceObjIdsInObject(domainId, json);
        // One sorted list serves both passes; skippedByRules picks the rules of each pass by their
        // target.
        List<UpgradeRule<?>> rules = upgradeRulesProvider.getSortedUpgradeRulesForClass(objectClass);
        // rules whose target is the exported JSON run before the object is read into its class
        if (skippedByRules(rules, json, true, domainId)) {
            return null;
        }
        // The mapper reads the tree as Object and the result is cast, so a tree that does not
        // yield a DleObject ends in a ClassCastException.
        DleObject object = (DleObject) importObjectMapper.getJacksonMapper().treeToValue(json.getJsonNode(), Object.class);
        if (skippedByRules(rules, object, false, domainId)) {
            return null;
        }
        // Only objects that every rule kept reach the audit log check.
        auditLogImport.checkObjectIsRelevant(object);
        return object;
    }

    private boolean skippedByRules(List<UpgradeRule<?>> rules, Object input, boolean onJson, CPUUID domainId) {
        // A rule runs in the JSON pass exactly when its target is JsonObject and in the object
        // pass otherwise, and a rule not relevant to the domain is passed over. Example: a rule
        // targeting JsonObject runs on the exported JSON, a rule targeting any other class runs on
        // the object read from it.
        for (UpgradeRule<?> rule : rules) {
            if (JsonObject.class.equals(rule.target()) != onJson
                    || !isRelevantForDomain(rule.getClass(), upgradeRulesProvider.getRelevantDomainsPerUpgradeRule(), domainId)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            UpgradeRule<Object> typedRule = (UpgradeRule<Object>) rule;
            // The first SKIP ends the loop; later rules of that pass do not run.
            if (UpgradeRuleAction.SKIP.equals(typedRule.apply(input, env()))) {
                TdLog.info(logger, "{} skipped by {}", input, rule.getClass().getName());
                return true;
            }
        }
        return false;
    }

    /**
     * Fits the exported work session of a revision to this server before the revision is imported.
     */
    protected void updateWorkSession(WorkSession workSession, DomainWorkSession domainWorkSession, CPUUID domainId) throws Exception {
        domainWorkSession.setDleDomainId(domainId);
        domainWorkSession.setWorkSessionId(workSession.getObjId());
        // The publish number follows the latest one in the domain. Example: latest 4 gives 5, and
        // a domain with no revision yet gives 0 + 1 = 1.
        domainWorkSession.setPublishNumber(getPublishNumberForDomain(domainId) + 1);
        domainWorkSession.setSessionVersion(getDomainVersionForDomain(domainId));
    }

    // ---------------------------------------------------------------- hooks of the migrate-import tasks

    protected boolean shouldBeImported(CPUUID domainId, UpgradeMachineState machineState) {
        // Only the log domain is left out by default; subclasses may narrow the set further.
        return !ObjectsConstants.Domains.LOG_DOMAIN.equals(domainId);
    }

    /**
     * Empty here; subclasses set up per-domain class filters in it.
     */
    protected void initDomainClassFilters(DomainBase domain, CPUUID domainId, boolean fromLatestTar) {
    }

    /**
     * Accepts every name here.
     */
    protected boolean acceptedByCustomFilters(CPUUID domainId, String objName) {
        return true;
    }

    /**
     * Every domain runs the migrate tool by default.
     */
    protected boolean shouldRunMigrateTools(CPUUID domainId) {
        return true;
    }

    /**
     * The tool gets the exported domain's own id here.
     */
    protected CPUUID getDomainIdForMigrateTool(DomainBase domain) {
        return domain.getObjId();
    }

    /**
     * Example: root /data/imp and domain id D give /data/imp/D, the same folder
     * doConcurrentImportDomain reads.
     */
    protected String getMigratePath(String path, CPUUID domainId) {
        return path + File.separator + domainId;
    }

    /**
     * Plain lookup; null when the id is missing.
     */
    protected DomainBase getDomainBase(Map<CPUUID, DomainBase> extractedDomains, CPUUID domainId) {
        return extractedDomains.get(domainId);
    }

    /**
     * Returned unchanged here.
     */
    protected DomainBase getEvaluatedDomainBase(DomainBase domain) {
        return domain;
    }

    protected void alterPartiallyUpgradedDataBeforeCreateDomain(DomainBase domain) {
    }

    /**
     * Global domain activity comes from the machine state, unlike the other non-local domains,
     * which isActiveDomain counts as active.
     */
    protected boolean isGlobalActive(UpgradeMachineState machineState) {
        return machineState.isActiveDomain(ObjectsConstants.Domains.GLOBAL_DOMAIN);
    }

    protected boolean isGlobalPrimary(UpgradeMachineState machineState) {
        return machineState.isPrimaryCmaInDomain(ObjectsConstants.Domains.GLOBAL_DOMAIN);
    }

    /**
     * Non-local domains other than global are always active, while a local domain is active only
     * when the machine state says so; the domain must already be in importedDomains.
     */
    protected boolean isActiveDomain(UpgradeMachineState machineState, CPUUID domainId) {
        if (ObjectsConstants.Domains.GLOBAL_DOMAIN.equals(domainId)) {
            return isGlobalActive(machineState);
        }
        return !DomainType.LOCALDOMAIN.equals(importedDomains.get(domainId).getDomainType()) || machineState.isActiveDomain(domainId);
    }

    /**
     * Passed to createDomain for every domain the import creates.
     */
    protected boolean shouldAddCmaToPortFile() {
        return true;
    }

    protected void localDomainObjIdDuplications() {
    }

    protected void addAllDuplications() {
    }

    /**
     * Null here, so doImport never moves a domain to a new id.
     */
    protected CPUUID getOldObjIdForCloneDomain() {
        return null;
    }

    protected CPUUID getNewObjIdForCloneDomain() {
        return null;
    }

    /**
     * No masking in a full import; the JSON is used as exported.
     */
    protected void maskPrivateKeys(JsonObject jsonObject, Class<? extends DleObject> objectClass) {
    }

    /**
     * Records the domain as the one under migration, as import or restore according to the restore
     * flag.
     */
    public void setDomainIdMigrateTo(CPUUID domainId) {
        domainMigrateSvcEx.setDomainDuringMigrate(domainId, restore);
    }

    /**
     * Nothing to record here.
     */
    public void setDomainIdMigrateFrom(CPUUID domainId) {
        // a full import keeps the domain ids of the export
    }

    /**
     * Set as the task's display name on every update.
     */
    protected String getDisplayName() {
        return sharedDomains ? "Import of the shared domains" : "Import";
    }

    protected String getTaskDescription(String domainName) {
        return "Importing domain " + domainName;
    }

    public String getMigrateArgs() {
        return migrateArgs;
    }

    public void setMigrateArgs(String migrateArgs) {
        this.migrateArgs = migrateArgs;
    }

    protected MigrateExtraDataSvc getMigrateExtraDataSvc() {
        return migrateExtraDataSvc;
    }

    protected ReplaceObjIdManagerSvc getReplaceObjIdManagerSvc() {
        return replaceObjIdManagerSvc;
    }

    /** Ends the validation batch mode of the domains still holding it, validating them. */
    protected void unsuppressDomainsValidations() {
        // Iterates a copy because finishValidationBatchMode removes each domain from activeUuids;
        // passing true runs the post-upgrade validations for these domains too.
        for (CPUUID domainId : new ArrayList<CPUUID>(activeUuids)) {
            finishValidationBatchMode(true, domainId);
        }
    }

    // ---------------------------------------------------------------- post install of an interrupted run

    /** The interrupted run had imported every domain: only its post-upgrade step is left. */
    protected boolean shouldRunUpgradePostInstall() {
        // Reads the notification loaded in the constructor; 90 is the progress doImport records
        // once every domain is in.
        return taskNotification != null && taskNotification.getProgressPercentage() >= POST_INSTALL_PROGRESS;
    }

    protected void runMajorUpgradePostInstall() {
        TdLog.info(logger, "Running the post-upgrade step of the interrupted import {}", taskId);
        // A fresh environment with no machine state: only the post-upgrade steps run and no export
        // is read.
        environment = createEnvironment(null);
        for (UpgradeRulePrePost rule : upgradeRulesPrePostProvider.getPostUpgradeRules()) {
            applyPrePostRule(rule);
        }
        // Marks the task succeeded without statistics or a report.
        createOrUpdateTask(100, "Import succeeded", TaskNotificationStatus.SUCCEEDED);
    }

    // ---------------------------------------------------------------- task, statistics and report

    protected void createOrUpdateTask(int progress, String comment) {
        // Every plain update is an in-progress one.
        createOrUpdateTask(progress, comment, TaskNotificationStatus.INPROGRESS);
    }

    /**
     * Synchronized because local-domain threads update the one notification at the same time.
     */
    protected synchronized void createOrUpdateTask(int progress, String comment, TaskNotificationStatus status) {
        Date now = new Date();
        // Created once, with the task id as its object id; later calls, and reruns that found the
        // task, only update it.
        if (taskNotification == null) {
            taskNotification = createTask();
            taskNotification.setObjId(taskId);
            taskNotification.setTaskId(taskId);
            taskNotification.setStartTime(now);
        }
        taskNotification.setDisplayName(getDisplayName());
        taskNotification.setProgressPercentage(progress);
        taskNotification.setComments(comment);
        taskNotification.setStatus(status);
        taskNotification.setLastUpdateTime(now);
        TdLog.info(logger, "Task {}: {}% {}", taskId, progress, comment);
        // Each update is stored and published to ImportUtils, where runTask clears it at the end.
        taskSvc.updateTask(taskNotification);
        ImportUtils.setTask(taskNotification);
    }

    protected void createOrUpdateTaskAndTaskDetails(int progress, String comment, TaskNotificationStatus status,
                                                    ExportImportDomainTaskDetails taskDetails, int detailsProgress) {
        // detailsProgress is only logged; the task itself takes progress.
        createOrUpdateTask(progress, comment, status);
        TdLog.info(logger, "Task details of {} at {}%", taskId, detailsProgress);
        taskDetails.setTaskNotification(taskId);
        taskDetails.setStatusCode(status);
        taskSvc.updateTaskDetails(taskDetails);
    }

    protected UpgradeTaskDetails updateTaskAndTaskDetails(int taskProgress, String description, TaskNotificationStatus taskState,
                                                          UpgradeTaskDetails taskDetails) {
        return updateTaskAndTaskDetails(taskProgress, description, description, taskState, taskDetails);
    }

    protected UpgradeTaskDetails updateTaskAndTaskDetails(int taskProgress, String description, String statusDescription,
                                                          TaskNotificationStatus taskState, UpgradeTaskDetails taskDetails) {
        createOrUpdateTask(taskProgress, description, taskState);
        // New details are made when none are given, and the returned object can be passed back in
        // to update the same details.
        UpgradeTaskDetails details = taskDetails != null ? taskDetails : new UpgradeTaskDetails();
        details.setTaskNotification(taskId);
        details.setStatusCode(taskState);
        details.setStatusDescription(statusDescription);
        taskSvc.updateTaskDetails(details);
        return details;
    }

    private int domainsProgress(int importedDomains, int totalDomains) {
        // Maps finished domains onto 30 to 89 percent, leaving 90 for the end of doImport.
        // Example: 2 of 4 gives 30 + 59 * 2 / 4 = 59, 4 of 4 gives 89, and no domains gives 30.
        return 30 + (totalDomains == 0 ? 0 : (POST_INSTALL_PROGRESS - 31) * importedDomains / totalDomains);
    }

    void updateConcurrentImportDomainCompleted(CPUUID domainId, boolean success) {
        // The set keeps a domain reported twice from being counted twice.
        completedDomains.add(domainId);
        TdLog.info(logger, "Import of domain {} done, success {}", domainId, success);
        updateTaskDuringDomainImport(completedDomains.size(), success, concurrentDomainsCount);
    }

    protected void turnDebugs(boolean on) {
        // null resets the level, so the logger follows its parent again.
        Logger.getLogger(UPGRADE_LOGGER).setLevel(on ? Level.FINE : null);
    }

    protected String getInstalledVersionUpgradeTools() {
        return migrateUtilsSvc.getUpgradeToolsVersion().getVersionName();
    }

    protected void initUpgradeStatsObjects(Timer timer, String targetVersion) {
        // The timer and version are stored first, since the report task and the failure path read
        // them.
        this.targetVersion = targetVersion;
        this.reportTimer = timer;
        UpgradeStatsData allDomains = upgradeStatsUtils.getUpgradeStatsAllDomains();
        allDomains.setTargetVersion(targetVersion);
        upgradeStatsUtils.setUpgradeStatsDataAllDomains(allDomains);
        upgradeStatsUtils.collectInitImportData(changeMachinesIpRequest, importFile);
        upgradeStatsUtils.initGenerateUpgradeReportTimerTask(targetVersion);
        reportTimerTask = upgradeStatsUtils.getGenerateUpgradeReportTimerTask();
        // Starts the periodic report only when a report task exists.
        scheduleReportTimerForMigrations();
    }

    protected void scheduleReportTimerForMigrations() {
        if (reportTimerTask != null) {
            // Timer.schedule with a delay and a period: the first report runs after
            // SHORT_TIMEOUT_MS, then every DEFAULT_TIMEOUT_MS until runImport cancels the timer.
            reportTimer.schedule(reportTimerTask, UpgradeStatsUtils.SHORT_TIMEOUT_MS, UpgradeStatsUtils.DEFAULT_TIMEOUT_MS);
        }
    }

    protected void finalizeUpgradeStatsAllDomain() {
        UpgradeStatsData allDomains = upgradeStatsUtils.getUpgradeStatsAllDomains();
        // Closes only the all-domain record; each domain's record is closed in
        // doConcurrentImportDomain.
        allDomains.endStopWatch(UpgradeProcess.IMPORT);
        allDomains.setImportSucceeded(true);
        allDomains.setStatus("Succeeded");
    }

    protected void handleStatisticsWhenImportFails(Throwable e, CPUUID domainId) {
        List<UpgradeStatsData> failed = new ArrayList<UpgradeStatsData>();
        failed.add(upgradeStatsUtils.getUpgradeStatsAllDomains());
        // The failing domain's record is added only when one exists; a null all-domain record is
        // passed over by the loop.
        if (domainId != null && upgradeStatsUtils.getUpgradeStatsData(domainId.toString()) != null) {
            failed.add(upgradeStatsUtils.getUpgradeStatsData(domainId.toString()));
        }
        for (UpgradeStatsData stats : failed) {
            if (stats != null) {
                stats.endStopWatch(UpgradeProcess.IMPORT);
                stats.setImportSucceeded(false);
                stats.setStatus("Failed");
                stats.setDescription(e.getMessage());
            }
        }
    }

    protected String generateUpgradeReport() {
        // null when no report task was created.
        return reportTimerTask != null ? reportTimerTask.generateUpgradeReport() : null;
    }

    // ---------------------------------------------------------------- woven operations

    @Transactional
    @SyncWriteOperation
    protected void tagRevision(String label) {
        // The runtime join point carries this object and the label; it goes to the
        // transaction-retry aspect with a closure over the arguments, and the same layout recurs
        // in every wrapped operation below.
        JoinPoint jp = Factory.makeJP(ajc$tjp_0, this, this, label);
        TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure3(new Object[]{this, label, jp}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Innermost body: runs inside the transaction advice of ajc$transactional.
     */
    static final void tagRevision_aroundBody0(ImportTask ajc$this, String label, JoinPoint jp) {
        ajc$transactional(ajc$this, ajc$tjp_0, () -> {
            // Switches to the system domain before tagging; nothing switches it back afterwards.
            ajc$this.objectStore.switchDomain(ObjectsConstants.Domains.SYSTEM_DOMAIN);
            return ajc$this.objectStore.tagRevision(label);
        });
    }

    /**
     * Middle layer: wraps the innermost body in the publish-sync aspect.
     */
    static final void tagRevision_aroundBody2(ImportTask ajc$this, String label, JoinPoint jp) {
        OperationSyncAspect.aspectOf().aroundRequiredForPublishOperation(
                new ImportTask$AjcClosure1(new Object[]{ajc$this, label, jp}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Keeps the record of the upgrade rules already applied on the exporting server (so they are not
     * applied again) in this server's rule data.
     */
    @Transactional
    @SyncWriteOperation
    protected void updateUpgradeRulesDataFromExport(List<UpgradeRuleData> rulesData) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_1, this, this, rulesData);
        TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure7(new Object[]{this, rulesData, jp}).linkClosureAndJoinPoint(69648));
    }

    static final void updateUpgradeRulesDataFromExport_aroundBody4(ImportTask ajc$this, List<UpgradeRuleData> rulesData, JoinPoint jp) {
        ajc$transactional(ajc$this, ajc$tjp_1, () -> {
            // This server's rule data in the system domain, by rule id.
            Map<CPUUID, UpgradeRuleData> current = new HashMap<CPUUID, UpgradeRuleData>();
            for (UpgradeRuleData ruleData : ajc$this.migrateUtilsSvc.getAllUpgradeRulesData(ObjectsConstants.Domains.SYSTEM_DOMAIN)) {
                current.put(ruleData.getRuleId(), ruleData);
            }
            for (UpgradeRuleData exported : rulesData) {
                UpgradeRuleData ruleData = current.get(exported.getRuleId());
                // A rule unknown here is stored as exported; a known one gains the exported
                // versions. Example: versions {1, 2} here and {2, 3} exported give {1, 2, 3}.
                if (ruleData == null) {
                    ruleData = exported;
                } else {
                    ruleData.getRuleVersions().addAll(exported.getRuleVersions());
                }
                ajc$this.objectCrudSvc.update(ruleData);
            }
            return null;
        });
    }

    static final void updateUpgradeRulesDataFromExport_aroundBody6(ImportTask ajc$this, List<UpgradeRuleData> rulesData, JoinPoint jp) {
        OperationSyncAspect.aspectOf().aroundRequiredForPublishOperation(
                new ImportTask$AjcClosure5(new Object[]{ajc$this, rulesData, jp}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Fits the default objects of a domain: the exported ones get the ids of this server's defaults,
     * the defaults new in this version are added unless the domain had deleted them.
     */
    @Transactional
    protected void handleDefaultObjects(DomainBase domain) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_2, this, this, domain);
        TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure9(new Object[]{this, domain, jp}).linkClosureAndJoinPoint(69648));
    }

    static final void handleDefaultObjects_aroundBody8(ImportTask ajc$this, DomainBase domain, JoinPoint jp) {
        ajc$transactional(ajc$this, ajc$tjp_2, () -> {
            CPUUID domainId = domain.getObjId();
            // Deleted defaults come from the extra data in the domain's own folder; when none is
            // read, null is passed on.
            DeletedDefaultObjectsData deleted = ajc$this.migrateExtraDataSvc.importExtraData(
                    ajc$this.importPath + File.separator + domainId, domainId, DELETED_DEFAULT_OBJECTS_EXTRA_DATA);
            // Ids of default objects are replaced before the links pointing at them, and the new
            // defaults are added last.
            ajc$this.upgradeDefaultDatabaseManager.replaceUidOfDefaultObjects(domainId);
            ajc$this.upgradeDefaultDatabaseManager.replaceDefaultObjectsLinks(domainId);
            ajc$this.upgradeDefaultDatabaseManager.addNewDefaultObjectsToDomain(domainId,
                    deleted != null ? deleted.getDeletedDefaultObjects() : null);
            return null;
        });
    }

    /**
     * A domain that is standby on this server: it is created, without its objects.
     */
    @Transactional
    @SyncWriteOperation
    protected void doImportStandbyDomain(DomainBase domain, String domainName, File domainDir, DomainServer domainServer) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_3, this, this, new Object[]{domain, domainName, domainDir, domainServer});
        TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure13(new Object[]{this, domain, domainName, domainDir, domainServer, jp})
                        .linkClosureAndJoinPoint(69648));
    }

    static final void doImportStandbyDomain_aroundBody10(ImportTask ajc$this, DomainBase domain, String domainName, File domainDir,
                                                          DomainServer domainServer, JoinPoint jp) {
        ajc$transactional(ajc$this, ajc$tjp_3, () -> {
            // domainDir is only logged; no objects are read from it.
            TdLog.info(logger, "Domain {} is standby here, creating it from {}", domainName, domainDir);
            // As for an active domain, only local and global domains are created, but the fifth
            // createDomain argument is always false here.
            if (ajc$this.isCreatedByImport(domain)) {
                ajc$this.alterPartiallyUpgradedDataBeforeCreateDomain(domain);
                ajc$this.upgradeDomainSvc.createDomain(ajc$this.getEvaluatedDomainBase(domain),
                        domainServer != null ? domainServer.getLegacyServer() : null, true, ajc$this.shouldAddCmaToPortFile(), false, false);
            }
            return null;
        });
    }

    static final void doImportStandbyDomain_aroundBody12(ImportTask ajc$this, DomainBase domain, String domainName, File domainDir,
                                                          DomainServer domainServer, JoinPoint jp) {
        OperationSyncAspect.aspectOf().aroundRequiredForPublishOperation(
                new ImportTask$AjcClosure11(new Object[]{ajc$this, domain, domainName, domainDir, domainServer, jp})
                        .linkClosureAndJoinPoint(69648));
    }

    /**
     * Records that the domain server of the domain on the given server was upgraded.
     */
    @Transactional
    @SyncWriteOperation
    protected void updateDomainServerUpgradeStatus(CPUUID domainId, CPUUID mdsId, CPUUID legacyServerId, String domainName) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_4, this, this, new Object[]{domainId, mdsId, legacyServerId, domainName});
        TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure17(new Object[]{this, domainId, mdsId, legacyServerId, domainName, jp})
                        .linkClosureAndJoinPoint(69648));
    }

    static final void updateDomainServerUpgradeStatus_aroundBody14(ImportTask ajc$this, CPUUID domainId, CPUUID mdsId,
                                                                    CPUUID legacyServerId, String domainName, JoinPoint jp) {
        ajc$transactional(ajc$this, ajc$tjp_4, () -> {
            DomainServerUpgradeStatus status = null;
            // Scans every status record in the system domain; the last one matching both domain
            // and server wins.
            for (DomainServerUpgradeStatus candidate : ajc$this.getAllDomainUpgradeStatuses()) {
                if (domainId.equals(candidate.getDomain()) && mdsId.equals(candidate.getMds())) {
                    status = candidate;
                }
            }
            // None found: a new record is made for this domain and server.
            if (status == null) {
                status = ajc$this.objectCrudSvc.createInstance(DomainServerUpgradeStatus.class, null, false);
                status.setDomain(domainId);
                status.setMds(mdsId);
            }
            status.setLegacyDomainServer(legacyServerId);
            // The legacy server and the upgraded flag are set on found and new records alike
            // before storing.
            status.setUpgraded(true);
            ajc$this.objectCrudSvc.update(status);
            TdLog.info(logger, "Domain server of {} ({}) on {} upgraded", domainName, domainId, mdsId);
            return null;
        });
    }

    static final void updateDomainServerUpgradeStatus_aroundBody16(ImportTask ajc$this, CPUUID domainId, CPUUID mdsId,
                                                                    CPUUID legacyServerId, String domainName, JoinPoint jp) {
        OperationSyncAspect.aspectOf().aroundRequiredForPublishOperation(
                new ImportTask$AjcClosure15(new Object[]{ajc$this, domainId, mdsId, legacyServerId, domainName, jp})
                        .linkClosureAndJoinPoint(69648));
    }

    /**
     * Read through the object store inside a transaction; the boxed result is unboxed by
     * Conversions.intValue.
     */
    @Transactional
    protected int getDomainVersionForDomain(CPUUID domainId) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_5, this, this, domainId);
        return Conversions.intValue(TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure19(new Object[]{this, domainId, jp}).linkClosureAndJoinPoint(69648)));
    }

    static final int getDomainVersionForDomain_aroundBody18(ImportTask ajc$this, CPUUID domainId, JoinPoint jp) {
        // The version read becomes the session version of the next imported revision.
        return (Integer) ajc$transactional(ajc$this, ajc$tjp_5, () -> ajc$this.objectStore.getDomainVersion(domainId));
    }

    /** The publish number of the latest revision of the domain on this server. */
    @Transactional
    protected int getPublishNumberForDomain(CPUUID domainId) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_6, this, this, domainId);
        return Conversions.intValue(TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure21(new Object[]{this, domainId, jp}).linkClosureAndJoinPoint(69648)));
    }

    static final int getPublishNumberForDomain_aroundBody20(ImportTask ajc$this, CPUUID domainId, JoinPoint jp) {
        return (Integer) ajc$transactional(ajc$this, ajc$tjp_6, () -> {
            // Latest assigned work session first, then its domain work session for this domain; a
            // missing one at either step gives 0.
            WorkSession latest = ajc$this.workSessionMgmtSvc.getLatestAssignedWorkSession(domainId);
            DomainWorkSession domainWorkSession = latest == null ? null
                    : ajc$this.domainWorkSessionSvc.getDomainWorkSessionByWorkSessionAndDomainId(latest.getObjId(), domainId);
            return domainWorkSession != null ? domainWorkSession.getPublishNumber() : 0;
        });
    }

    /**
     * Records in the import's own work session the domains the import changed.
     */
    @Transactional
    @SyncWriteOperation
    protected void updateSystemDomainWorkSession() {
        JoinPoint jp = Factory.makeJP(ajc$tjp_7, this, this);
        TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure25(new Object[]{this, jp}).linkClosureAndJoinPoint(69648));
    }

    static final void updateSystemDomainWorkSession_aroundBody22(ImportTask ajc$this, JoinPoint jp) {
        ajc$transactional(ajc$this, ajc$tjp_7, () -> {
            // myWorkSession comes from the base task; without one nothing is recorded.
            if (ajc$this.myWorkSession != null) {
                ajc$this.myWorkSession.getDomainIds().addAll(ajc$this.importedDomains.keySet());
                ajc$this.objectCrudSvc.update(ajc$this.myWorkSession);
            }
            return null;
        });
    }

    static final void updateSystemDomainWorkSession_aroundBody24(ImportTask ajc$this, JoinPoint jp) {
        OperationSyncAspect.aspectOf().aroundRequiredForPublishOperation(
                new ImportTask$AjcClosure23(new Object[]{ajc$this, jp}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Pre-domain steps run as one write operation in one transaction; their answers are ignored.
     */
    @Transactional
    @SyncWriteOperation
    protected void runPreDomainUpgradeRules(CPUUID domainId) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_8, this, this, domainId);
        TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure29(new Object[]{this, domainId, jp}).linkClosureAndJoinPoint(69648));
    }

    static final void runPreDomainUpgradeRules_aroundBody26(ImportTask ajc$this, CPUUID domainId, JoinPoint jp) {
        ajc$transactional(ajc$this, ajc$tjp_8, () -> {
            ajc$this.applyPrePostRules(ajc$this.upgradeRulesPrePostProvider.getPreDomainUpgradeRules(), domainId);
            return null;
        });
    }

    static final void runPreDomainUpgradeRules_aroundBody28(ImportTask ajc$this, CPUUID domainId, JoinPoint jp) {
        OperationSyncAspect.aspectOf().aroundRequiredForPublishOperation(
                new ImportTask$AjcClosure27(new Object[]{ajc$this, domainId, jp}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Post-domain steps run as one write operation in one transaction; their answers are ignored.
     */
    @Transactional
    @SyncWriteOperation
    protected void runPostDomainUpgradeRules(CPUUID domainId) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_9, this, this, domainId);
        TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure33(new Object[]{this, domainId, jp}).linkClosureAndJoinPoint(69648));
    }

    static final void runPostDomainUpgradeRules_aroundBody30(ImportTask ajc$this, CPUUID domainId, JoinPoint jp) {
        ajc$transactional(ajc$this, ajc$tjp_9, () -> {
            ajc$this.applyPrePostRules(ajc$this.upgradeRulesPrePostProvider.getPostDomainUpgradeRules(), domainId);
            return null;
        });
    }

    static final void runPostDomainUpgradeRules_aroundBody32(ImportTask ajc$this, CPUUID domainId, JoinPoint jp) {
        OperationSyncAspect.aspectOf().aroundRequiredForPublishOperation(
                new ImportTask$AjcClosure31(new Object[]{ajc$this, domainId, jp}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Imports one exported revision of a domain: the first one holds all its objects, the others what changed.
     */
    @Transactional
    @SyncWriteOperation
    protected void upgradeDeltaRevision(WorkSession workSession, DomainWorkSession domainWorkSession, File revisionDir,
                                        boolean firstRevision, CPUUID domainId, DomainServer domainServer) {
        // The boolean is boxed for the join point and the closure, which carry only objects.
        JoinPoint jp = Factory.makeJP(ajc$tjp_10, this, this, new Object[]{workSession, domainWorkSession, revisionDir,
                Conversions.booleanObject(firstRevision), domainId, domainServer});
        TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure37(new Object[]{this, workSession, domainWorkSession, revisionDir,
                        Conversions.booleanObject(firstRevision), domainId, domainServer, jp}).linkClosureAndJoinPoint(69648));
    }

    static final void upgradeDeltaRevision_aroundBody34(ImportTask ajc$this, WorkSession workSession, DomainWorkSession domainWorkSession,
                                                         File revisionDir, boolean firstRevision, CPUUID domainId,
                                                         DomainServer domainServer, JoinPoint jp) {
        ajc$transactional(ajc$this, ajc$tjp_10, () -> {
            TdLog.info(logger, "Importing revision {} of domain {} from {}", workSession.getObjId(), domainId, revisionDir);
            // This thread's environment now names the domain, work session, path and server type
            // of the revision the rules run on.
            UpgradeEnvironment env = ajc$this.env();
            env.setCurrDomain(domainId);
            env.setCurrWorkSession(workSession.getObjId());
            env.setCurrWorkSessionObject(workSession);
            env.setCurrentPath(revisionDir.getPath());
            env.setCurrServerType(domainServer != null ? domainServer.getServerType() : null);
            UpgradeEnvironmentForRevision revisionEnv = new UpgradeEnvironmentForRevision();
            revisionEnv.setFirstWorkSession(firstRevision);
            // Relies on the per-domain environment fillInFoldersPerDomain created for this domain.
            env.getUpgradeEnvironmentForDomain(domainId).getUpgradeEnvironmentPerRevision().put(workSession.getObjId(), revisionEnv);
            // The work session is fitted before the objects are imported, so its publish number
            // and version are set during the import.
            ajc$this.updateWorkSession(workSession, domainWorkSession, domainId);
            ajc$this.importRevision(revisionDir, domainId);
            // Post-revision steps run in their own operation, after the revision's objects are in.
            ajc$this.runPostRevisionUpgradeRules(domainId);
            return null;
        });
    }

    static final void upgradeDeltaRevision_aroundBody36(ImportTask ajc$this, WorkSession workSession, DomainWorkSession domainWorkSession,
                                                         File revisionDir, boolean firstRevision, CPUUID domainId,
                                                         DomainServer domainServer, JoinPoint jp) {
        OperationSyncAspect.aspectOf().aroundRequiredForPublishOperation(
                new ImportTask$AjcClosure35(new Object[]{ajc$this, workSession, domainWorkSession, revisionDir,
                        Conversions.booleanObject(firstRevision), domainId, domainServer, jp}).linkClosureAndJoinPoint(69648));
    }

    @Transactional
    @SyncWriteOperation
    protected void runBatchTrigger(CPUUID domainId) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_11, this, this, domainId);
        TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure41(new Object[]{this, domainId, jp}).linkClosureAndJoinPoint(69648));
    }

    static final void runBatchTrigger_aroundBody38(ImportTask ajc$this, CPUUID domainId, JoinPoint jp) {
        ajc$transactional(ajc$this, ajc$tjp_11, () -> {
            ajc$this.objectCrudSvc.runUpgradeBatchTriggers(domainId);
            return null;
        });
    }

    static final void runBatchTrigger_aroundBody40(ImportTask ajc$this, CPUUID domainId, JoinPoint jp) {
        OperationSyncAspect.aspectOf().aroundRequiredForPublishOperation(
                new ImportTask$AjcClosure39(new Object[]{ajc$this, domainId, jp}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Tags the imported revision in the domain and keeps its work session.
     */
    @Transactional
    @SyncWriteOperation
    protected void tagRevision(WorkSession workSession, DomainWorkSession domainWorkSession, CPUUID domainId) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_12, this, this, new Object[]{workSession, domainWorkSession, domainId});
        TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure45(new Object[]{this, workSession, domainWorkSession, domainId, jp})
                        .linkClosureAndJoinPoint(69648));
    }

    static final void tagRevision_aroundBody42(ImportTask ajc$this, WorkSession workSession, DomainWorkSession domainWorkSession,
                                               CPUUID domainId, JoinPoint jp) {
        ajc$transactional(ajc$this, ajc$tjp_12, () -> {
            // Switches to the domain and back to the previous one afterwards, even on failure;
            // with no previous domain the store stays on this one.
            CPUUID previous = ajc$this.objectStore.switchDomain(domainId);
            try {
                // The label is the work session's name, or its id text when it has none.
                String label = workSession.getName() != null ? workSession.getName() : workSession.getObjId().toString();
                // The object-store session id returned by the tag is stored on the domain work
                // session, linking the two.
                domainWorkSession.setObjectStoreSessionId(ajc$this.objectStore.tagRevision(label));
                ajc$this.objectCrudSvc.update(workSession);
                ajc$this.objectCrudSvc.update(domainWorkSession);
            } finally {
                if (previous != null) {
                    ajc$this.objectStore.switchDomain(previous);
                }
            }
            return null;
        });
    }

    static final void tagRevision_aroundBody44(ImportTask ajc$this, WorkSession workSession, DomainWorkSession domainWorkSession,
                                               CPUUID domainId, JoinPoint jp) {
        OperationSyncAspect.aspectOf().aroundRequiredForPublishOperation(
                new ImportTask$AjcClosure43(new Object[]{ajc$this, workSession, domainWorkSession, domainId, jp})
                        .linkClosureAndJoinPoint(69648));
    }

    /**
     * Objects of the domain kept partially upgraded because they pointed at objects not imported yet
     * (administrators, trusted clients) are completed now that the domain is in.
     */
    @Transactional
    @SyncWriteOperation
    protected void fixBrokenReferences(CPUUID domainId) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_13, this, this, domainId);
        TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure49(new Object[]{this, domainId, jp}).linkClosureAndJoinPoint(69648));
    }

    static final void fixBrokenReferences_aroundBody46(ImportTask ajc$this, CPUUID domainId, JoinPoint jp) {
        ajc$transactional(ajc$this, ajc$tjp_13, () -> {
            // Administrators first, then trusted clients.
            ajc$this.partiallyUpgradedSvc.fixRelevantAdminsForDomain(domainId);
            ajc$this.partiallyUpgradedSvc.fixRelevantTrustedClientsForDomain(domainId);
            return null;
        });
    }

    static final void fixBrokenReferences_aroundBody48(ImportTask ajc$this, CPUUID domainId, JoinPoint jp) {
        OperationSyncAspect.aspectOf().aroundRequiredForPublishOperation(
                new ImportTask$AjcClosure47(new Object[]{ajc$this, domainId, jp}).linkClosureAndJoinPoint(69648));
    }

    @Transactional
    @SyncWriteOperation
    protected void runPostRevisionUpgradeRules(CPUUID domainId) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_14, this, this, domainId);
        TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure53(new Object[]{this, domainId, jp}).linkClosureAndJoinPoint(69648));
    }

    static final void runPostRevisionUpgradeRules_aroundBody50(ImportTask ajc$this, CPUUID domainId, JoinPoint jp) {
        ajc$transactional(ajc$this, ajc$tjp_14, () -> {
            ajc$this.applyPrePostRules(ajc$this.upgradeRulesPrePostProvider.getPostRevisionUpgradeRules(), domainId);
            return null;
        });
    }

    static final void runPostRevisionUpgradeRules_aroundBody52(ImportTask ajc$this, CPUUID domainId, JoinPoint jp) {
        OperationSyncAspect.aspectOf().aroundRequiredForPublishOperation(
                new ImportTask$AjcClosure51(new Object[]{ajc$this, domainId, jp}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Each step gets its own operation and transaction, and its answer is returned to the caller.
     */
    @Transactional
    @SyncWriteOperation
    protected UpgradeRuleAction applyPrePostRule(UpgradeRulePrePost rule) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_15, this, this, rule);
        return (UpgradeRuleAction) TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure57(new Object[]{this, rule, jp}).linkClosureAndJoinPoint(69648));
    }

    static final UpgradeRuleAction applyPrePostRule_aroundBody54(ImportTask ajc$this, UpgradeRulePrePost rule, JoinPoint jp) {
        return (UpgradeRuleAction) ajc$transactional(ajc$this, ajc$tjp_15, () -> {
            // Logs the domain that the current environment names.
            TdLog.info(logger, "Applying {} to domain {}", rule.getClass().getName(), ajc$this.env().getCurrDomain());
            return rule.apply(ajc$this.env());
        });
    }

    static final Object applyPrePostRule_aroundBody56(ImportTask ajc$this, UpgradeRulePrePost rule, JoinPoint jp) {
        return OperationSyncAspect.aspectOf().aroundRequiredForPublishOperation(
                new ImportTask$AjcClosure55(new Object[]{ajc$this, rule, jp}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Holds the validations and triggers of the domain until its import is over.
     *
     * @param cleanUpdateObjectsHandler whether the domain starts its upgrade process afresh
     */
    @Transactional
    protected void startValidationBatchMode(CPUUID domainId, boolean cleanUpdateObjectsHandler) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_16, this, this, domainId, Conversions.booleanObject(cleanUpdateObjectsHandler));
        TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure59(new Object[]{this, domainId, Conversions.booleanObject(cleanUpdateObjectsHandler), jp})
                        .linkClosureAndJoinPoint(69648));
    }

    static final void startValidationBatchMode_aroundBody58(ImportTask ajc$this, CPUUID domainId, boolean cleanUpdateObjectsHandler,
                                                            JoinPoint jp) {
        ajc$transactional(ajc$this, ajc$tjp_16, () -> {
            // The domain upgrade process starts first when asked, then batch mode and the thread's
            // upgrade mode; the domain is tracked in activeUuids so a failed import can release
            // it.
            if (cleanUpdateObjectsHandler) {
                ajc$this.validationsSvc.startDomainUpgradeProcess();
            }
            ajc$this.validationsSvc.startOperationBatchMode();
            ajc$this.objectCrudSvc.startUpgradeModeForThread(domainId);
            ajc$this.activeUuids.add(domainId);
            return null;
        });
    }

    @Transactional
    @SyncWriteOperation
    protected void finishValidationBatchMode(boolean validationsSucceeded, CPUUID domainId) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_17, this, this, Conversions.booleanObject(validationsSucceeded), domainId);
        TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure63(new Object[]{this, Conversions.booleanObject(validationsSucceeded), domainId, jp})
                        .linkClosureAndJoinPoint(69648));
    }

    static final void finishValidationBatchMode_aroundBody60(ImportTask ajc$this, boolean validationsSucceeded, CPUUID domainId,
                                                             JoinPoint jp) {
        ajc$transactional(ajc$this, ajc$tjp_17, () -> {
            // Undoes startValidationBatchMode in reverse order, removing the domain from
            // activeUuids first.
            ajc$this.activeUuids.remove(domainId);
            ajc$this.objectCrudSvc.stopUpgradeModeForThread(domainId);
            ajc$this.validationsSvc.finishOperationBatchMode();
            ajc$this.validationsSvc.finishDomainUpgradeProcess();
            // Post-upgrade validations of objects and rulebases run only after a successful
            // import.
            if (validationsSucceeded) {
                ajc$this.validationsSvc.validateBatchPostUpgrade();
                ajc$this.validationsSvc.validateRulebasesPostUpgrade();
            }
            return null;
        });
    }

    static final void finishValidationBatchMode_aroundBody62(ImportTask ajc$this, boolean validationsSucceeded, CPUUID domainId,
                                                             JoinPoint jp) {
        OperationSyncAspect.aspectOf().aroundRequiredForPublishOperation(
                new ImportTask$AjcClosure61(new Object[]{ajc$this, Conversions.booleanObject(validationsSucceeded), domainId, jp})
                        .linkClosureAndJoinPoint(69648));
    }

    /**
     * Rebuilds one exported rulebase from its instructions, its entities upgraded by the rules.
     */
    @Transactional
    @SyncWriteOperation
    protected void upgradeRulebase(File rulebaseFile, RulebaseImport rulebaseImport, CPUUID domainId) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_18, this, this, new Object[]{rulebaseFile, rulebaseImport, domainId});
        TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure67(new Object[]{this, rulebaseFile, rulebaseImport, domainId, jp}).linkClosureAndJoinPoint(69648));
    }

    static final void upgradeRulebase_aroundBody64(ImportTask ajc$this, File rulebaseFile, RulebaseImport rulebaseImport,
                                                   CPUUID domainId, JoinPoint jp) {
        ajc$transactional(ajc$this, ajc$tjp_18, () -> {
            // Instructions are queued in file order and handed over together once the file is
            // read.
            Queue<RulebaseInstruction> instructions = new LinkedList<RulebaseInstruction>();
            Iterator<JsonObject> lines = JsonUtils.readJsonFile(rulebaseFile);
            while (lines.hasNext()) {
                JsonObject line = lines.next();
                // The instruction type is looked up by name; an unknown name makes valueOf throw
                // IllegalArgumentException, failing the rulebase.
                RulebaseInstruction.Type type = RulebaseInstruction.Type.valueOf(line.getString(RulebaseInstruction.INSTRUCTION));
                JsonObject entity = line.get(RulebaseInstruction.RULEBASE_OBJECT);
                DleObject object = null;
                // A line without an entity keeps a null object, and an entity skipped by a rule
                // leaves null as well.
                if (!entity.isNull()) {
                    object = ajc$this.upgradeDleObject(entity.getObjectClass().asSubclass(DleObject.class), entity, domainId);
                }
                instructions.add(new RulebaseInstruction(type, object));
            }
            TdLog.info(logger, "Importing rulebase {} ({} instructions)", rulebaseFile.getName(), instructions.size());
            rulebaseImport.handleRulebaseStructure(instructions);
            return null;
        });
    }

    static final void upgradeRulebase_aroundBody66(ImportTask ajc$this, File rulebaseFile, RulebaseImport rulebaseImport,
                                                   CPUUID domainId, JoinPoint jp) {
        OperationSyncAspect.aspectOf().aroundRequiredForPublishOperation(
                new ImportTask$AjcClosure65(new Object[]{ajc$this, rulebaseFile, rulebaseImport, domainId, jp}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Upgrades the exported objects of one class and stores those the rules keep.
     */
    @Transactional
    @SyncWriteOperation
    protected void upgradeJsonObjects(List<JsonObject> arrays, Class<?> objectClass, CPUUID domainId) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_19, this, this, new Object[]{arrays, objectClass, domainId});
        TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure71(new Object[]{this, arrays, objectClass, domainId, jp}).linkClosureAndJoinPoint(69648));
    }

    static final void upgradeJsonObjects_aroundBody68(ImportTask ajc$this, List<JsonObject> arrays, Class<?> objectClass,
                                                      CPUUID domainId, JoinPoint jp) {
        ajc$transactional(ajc$this, ajc$tjp_19, () -> {
            // Ids are replaced across the whole batch first, and upgradeDleObject then replaces
            // ids in each object again.
            ajc$this.replaceObjIdManagerSvc.replaceObjIdsInObjects(domainId, arrays);
            List<DleObject> upgraded = new ArrayList<DleObject>();
            for (JsonObject json : arrays) {
                DleObject object = ajc$this.upgradeDleObject(objectClass.asSubclass(DleObject.class), json, domainId);
                if (object != null) {
                    upgraded.add(object);
                }
            }
            // Logs kept versus exported counts. Example: 10 exported with 2 skipped gives 8 of 10.
            TdLog.info(logger, "{} of {} objects of {} imported into domain {}", upgraded.size(), arrays.size(),
                    objectClass.getName(), domainId);
            // One update call stores every kept object of the class.
            ajc$this.objectCrudSvc.update(upgraded);
            return null;
        });
    }

    static final void upgradeJsonObjects_aroundBody70(ImportTask ajc$this, List<JsonObject> arrays, Class<?> objectClass,
                                                      CPUUID domainId, JoinPoint jp) {
        OperationSyncAspect.aspectOf().aroundRequiredForPublishOperation(
                new ImportTask$AjcClosure69(new Object[]{ajc$this, arrays, objectClass, domainId, jp}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Points the network objects of this server, kept partially upgraded while the system domain
     * was imported, at this server.
     */
    @Transactional
    @SyncWriteOperation
    protected void updateMdsObjects(File systemDomainDir, boolean primary, CPUUID domainId) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_20, this, this, new Object[]{systemDomainDir, Conversions.booleanObject(primary), domainId});
        TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure75(new Object[]{this, systemDomainDir, Conversions.booleanObject(primary), domainId, jp})
                        .linkClosureAndJoinPoint(69648));
    }

    static final void updateMdsObjects_aroundBody72(ImportTask ajc$this, File systemDomainDir, boolean primary, CPUUID domainId,
                                                    JoinPoint jp) {
        ajc$transactional(ajc$this, ajc$tjp_20, () -> {
            TdLog.info(logger, "Updating the servers of domain {} imported from {}", domainId, systemDomainDir);
            // The current server's network object is handled on every server; fixCurrentMdss runs
            // only when primary is true.
            ajc$this.partiallyUpgradedSvc.fixCurrentCpNetworkObject();
            if (primary) {
                ajc$this.partiallyUpgradedSvc.fixCurrentMdss();
            }
            return null;
        });
    }

    static final void updateMdsObjects_aroundBody74(ImportTask ajc$this, File systemDomainDir, boolean primary, CPUUID domainId,
                                                    JoinPoint jp) {
        OperationSyncAspect.aspectOf().aroundRequiredForPublishOperation(
                new ImportTask$AjcClosure73(new Object[]{ajc$this, systemDomainDir, Conversions.booleanObject(primary), domainId, jp})
                        .linkClosureAndJoinPoint(69648));
    }

    /** The folders of the domain on this server, by full path. */
    @Transactional
    @SuppressWarnings("unchecked")
    protected Map<String, CPUUID> getCurrentFoldersMap(CPUUID domainId) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_21, this, this, domainId);
        return (Map<String, CPUUID>) TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure77(new Object[]{this, domainId, jp}).linkClosureAndJoinPoint(69648));
    }

    static final Map<String, CPUUID> getCurrentFoldersMap_aroundBody76(ImportTask ajc$this, CPUUID domainId, JoinPoint jp) {
        // Filled inside the transaction and returned after it; a path seen twice keeps the last
        // folder id.
        Map<String, CPUUID> folders = new HashMap<String, CPUUID>();
        ajc$transactional(ajc$this, ajc$tjp_21, () -> {
            Iterable<Folder> cursor = ajc$this.versionIndependentInterface.buildCriteriaQueryByDomainAndReturnCursor(Folder.class, domainId, true);
            try {
                for (Folder folder : cursor) {
                    folders.put(folder.getFullPath(), folder.getObjId());
                }
            } finally {
                // The cursor is closed even when reading fails.
                ajc$this.versionIndependentInterface.closeCursor(cursor);
            }
            return null;
        });
        return folders;
    }

    @Transactional
    @SuppressWarnings("unchecked")
    protected List<DomainServerUpgradeStatus> getAllDomainUpgradeStatuses() {
        JoinPoint jp = Factory.makeJP(ajc$tjp_22, this, this);
        return (List<DomainServerUpgradeStatus>) TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure79(new Object[]{this, jp}).linkClosureAndJoinPoint(69648));
    }

    static final List<DomainServerUpgradeStatus> getAllDomainUpgradeStatuses_aroundBody78(ImportTask ajc$this, JoinPoint jp) {
        // Statuses are read from the system domain only and copied into a list inside the
        // transaction, so the cursor can be closed before they are used.
        List<DomainServerUpgradeStatus> statuses = new ArrayList<DomainServerUpgradeStatus>();
        ajc$transactional(ajc$this, ajc$tjp_22, () -> {
            Iterable<DomainServerUpgradeStatus> cursor = ajc$this.versionIndependentInterface.buildCriteriaQueryByDomainAndReturnCursor(
                    DomainServerUpgradeStatus.class, ObjectsConstants.Domains.SYSTEM_DOMAIN, true);
            try {
                for (DomainServerUpgradeStatus status : cursor) {
                    statuses.add(status);
                }
            } finally {
                ajc$this.versionIndependentInterface.closeCursor(cursor);
            }
            return null;
        });
        return statuses;
    }

    @Transactional
    protected TaskNotification createTask() {
        JoinPoint jp = Factory.makeJP(ajc$tjp_23, this, this);
        return (TaskNotification) TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure81(new Object[]{this, jp}).linkClosureAndJoinPoint(69648));
    }

    static final TaskNotification createTask_aroundBody80(ImportTask ajc$this, JoinPoint jp) {
        // A new TaskNotification instance; createOrUpdateTask sets its ids and fields and stores
        // it.
        return (TaskNotification) ajc$transactional(ajc$this, ajc$tjp_23,
                () -> ajc$this.objectCrudSvc.createInstance(TaskNotification.class, null, false));
    }

    /** Progress of the task while the domains are imported: imported of total domains. */
    @Transactional
    protected void updateTaskDuringDomainImport(int importedDomains, boolean lastSucceeded, int totalDomains) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_24, this, this, new Object[]{Conversions.intObject(importedDomains),
                Conversions.booleanObject(lastSucceeded), Conversions.intObject(totalDomains)});
        TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure83(new Object[]{this, Conversions.intObject(importedDomains), Conversions.booleanObject(lastSucceeded),
                        Conversions.intObject(totalDomains), jp}).linkClosureAndJoinPoint(69648));
    }

    static final void updateTaskDuringDomainImport_aroundBody82(ImportTask ajc$this, int importedDomains, boolean lastSucceeded,
                                                                int totalDomains, JoinPoint jp) {
        ajc$transactional(ajc$this, ajc$tjp_24, () -> {
            // The state stays in progress; only the status description tells whether the last
            // domain succeeded. Example: 3 of 6 with success gives 59%, "3 of 6 domains imported"
            // and "Succeeded".
            int progress = ajc$this.domainsProgress(importedDomains, totalDomains);
            String description = importedDomains + " of " + totalDomains + " domains imported";
            ajc$this.updateTaskAndTaskDetails(progress, description, lastSucceeded ? "Succeeded" : "Failed",
                    TaskNotificationStatus.INPROGRESS, null);
            return null;
        });
    }

    /**
     * Prepares the environment of the domain for its rules: its folders in the export and on this server.
     */
    @Transactional
    protected void fillInFoldersPerDomain(CPUUID domainId) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_25, this, this, domainId);
        TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportTask$AjcClosure85(new Object[]{this, domainId, jp}).linkClosureAndJoinPoint(69648));
    }

    static final void fillInFoldersPerDomain_aroundBody84(ImportTask ajc$this, CPUUID domainId, JoinPoint jp) {
        ajc$transactional(ajc$this, ajc$tjp_25, () -> {
            // Export folders missing for the domain become an empty map; the current folders come
            // from this server, keyed by path.
            Map<CPUUID, String> exported = ajc$this.exportedFolders.get(domainId);
            UpgradeEnvironmentForDomain domainEnv = new UpgradeEnvironmentForDomain(
                    exported != null ? exported : new HashMap<CPUUID, String>(), ajc$this.getCurrentFoldersMap(domainId));
            // A provider may replace the per-domain environment with one of its own.
            ImportDomainProvider provider = ajc$this.upgradeDomainSvc.getImportDomainProvider(domainId);
            if (provider != null) {
                domainEnv = provider.createUpgradeEnvironmentForDomain(domainEnv);
            }
            // Stored in the per-domain map of this thread's environment, where
            // upgradeDeltaRevision finds it later.
            ajc$this.env().getUpgradeEnvironmentPerDomain().put(domainId, domainEnv);
            return null;
        });
    }

    /** The body of a woven operation. */
    private interface AjcBody {
        /**
         * Lets a body throw checked exceptions; ajc$transactional rethrows them unchanged.
         */
        Object run() throws Exception;
    }

    /** Runs a body inside the advice of the transaction aspect, as woven for @Transactional. */
    private static Object ajc$transactional(ImportTask target, JoinPoint.StaticPart part, AjcBody body) {
        // Advice order: before, then the body; on a throw, afterThrowing and a rethrow; on return,
        // afterReturning; and after in every case.
        AnnotationTransactionAspect aspect = AnnotationTransactionAspect.aspectOf();
        try {
            Object result;
            try {
                aspect.ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(target, part);
                result = body.run();
            } catch (Throwable t) {
                aspect.ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(target, t);
                // Rethrown as is, checked exceptions included, so callers see the body's own
                // exception.
                throw ajc$rethrow(t);
            }
            aspect.ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(target);
            return result;
        } finally {
            aspect.ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(target);
        }
    }

    /**
     * Throws any Throwable without declaring it, through an unchecked cast to the type variable;
     * it never returns, and the RuntimeException return type only lets callers write throw
     * ajc$rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException ajc$rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Builds a method-execution static join point for a method of ImportTask, with parameter types
     * and names each joined by colons.
     */
    private static JoinPoint.StaticPart ajc$sjp(Factory factory, String name, String paramTypes, String paramNames,
                                                String returnType, int line) {
        return factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", name, ImportTask.class.getName(),
                paramTypes, paramNames, "", returnType), line);
    }

    /**
     * Fills one static part per wrapped operation, naming its method, parameter types and names
     * and return type; these must stay in step with the operations' signatures.
     */
    private static void ajc$preClinit() {
        // Parameter type name of CPUUID, used in most signatures below.
        final String uid = CPUUID.class.getName();
        Factory factory = new Factory("ImportTask.java", ImportTask.class);
        ajc$tjp_0 = ajc$sjp(factory, "tagRevision", String.class.getName(), "label", "void", 0);
        ajc$tjp_1 = ajc$sjp(factory, "updateUpgradeRulesDataFromExport", List.class.getName(), "rulesData", "void", 1);
        ajc$tjp_2 = ajc$sjp(factory, "handleDefaultObjects", DomainBase.class.getName(), "domain", "void", 2);
        ajc$tjp_3 = ajc$sjp(factory, "doImportStandbyDomain", DomainBase.class.getName() + ":" + String.class.getName() + ":"
                + File.class.getName() + ":" + DomainServer.class.getName(), "domain:domainName:domainDir:domainServer", "void", 3);
        ajc$tjp_4 = ajc$sjp(factory, "updateDomainServerUpgradeStatus", uid + ":" + uid + ":" + uid + ":" + String.class.getName(),
                "domainId:mdsId:legacyServerId:domainName", "void", 4);
        ajc$tjp_5 = ajc$sjp(factory, "getDomainVersionForDomain", uid, "domainId", "int", 5);
        ajc$tjp_6 = ajc$sjp(factory, "getPublishNumberForDomain", uid, "domainId", "int", 6);
        ajc$tjp_7 = ajc$sjp(factory, "updateSystemDomainWorkSession", "", "", "void", 7);
        ajc$tjp_8 = ajc$sjp(factory, "runPreDomainUpgradeRules", uid, "domainId", "void", 8);
        ajc$tjp_9 = ajc$sjp(factory, "runPostDomainUpgradeRules", uid, "domainId", "void", 9);
        ajc$tjp_10 = ajc$sjp(factory, "upgradeDeltaRevision", WorkSession.class.getName() + ":" + DomainWorkSession.class.getName() + ":"
                        + File.class.getName() + ":boolean:" + uid + ":" + DomainServer.class.getName(),
                "workSession:domainWorkSession:revisionDir:firstRevision:domainId:domainServer", "void", 10);
        ajc$tjp_11 = ajc$sjp(factory, "runBatchTrigger", uid, "domainId", "void", 11);
        ajc$tjp_12 = ajc$sjp(factory, "tagRevision", WorkSession.class.getName() + ":" + DomainWorkSession.class.getName() + ":" + uid,
                "workSession:domainWorkSession:domainId", "void", 12);
        ajc$tjp_13 = ajc$sjp(factory, "fixBrokenReferences", uid, "domainId", "void", 13);
        ajc$tjp_14 = ajc$sjp(factory, "runPostRevisionUpgradeRules", uid, "domainId", "void", 14);
        ajc$tjp_15 = ajc$sjp(factory, "applyPrePostRule", UpgradeRulePrePost.class.getName(), "rule", UpgradeRuleAction.class.getName(), 15);
        ajc$tjp_16 = ajc$sjp(factory, "startValidationBatchMode", uid + ":boolean", "domainId:cleanUpdateObjectsHandler", "void", 16);
        ajc$tjp_17 = ajc$sjp(factory, "finishValidationBatchMode", "boolean:" + uid, "validationsSucceeded:domainId", "void", 17);
        ajc$tjp_18 = ajc$sjp(factory, "upgradeRulebase", File.class.getName() + ":" + RulebaseImport.class.getName() + ":" + uid,
                "rulebaseFile:rulebaseImport:domainId", "void", 18);
        ajc$tjp_19 = ajc$sjp(factory, "upgradeJsonObjects", List.class.getName() + ":" + Class.class.getName() + ":" + uid,
                "arrays:objectClass:domainId", "void", 19);
        ajc$tjp_20 = ajc$sjp(factory, "updateMdsObjects", File.class.getName() + ":boolean:" + uid, "systemDomainDir:primary:domainId",
                "void", 20);
        ajc$tjp_21 = ajc$sjp(factory, "getCurrentFoldersMap", uid, "domainId", Map.class.getName(), 21);
        ajc$tjp_22 = ajc$sjp(factory, "getAllDomainUpgradeStatuses", "", "", List.class.getName(), 22);
        ajc$tjp_23 = ajc$sjp(factory, "createTask", "", "", TaskNotification.class.getName(), 23);
        ajc$tjp_24 = ajc$sjp(factory, "updateTaskDuringDomainImport", "int:boolean:int", "importedDomains:lastSucceeded:totalDomains",
                "void", 24);
        ajc$tjp_25 = ajc$sjp(factory, "fillInFoldersPerDomain", uid, "domainId", "void", 25);
    }
}
