/*
 * Runs a domain migrate-import as a long task. It checks the environment and the import archive,
 * extracts the archive beside itself, lets a subclass pick a handler and check the tar, and then,
 * unless only validating, puts the target and system domains into upgrade mode and drives the
 * subclass's pre, main and post migrate hooks. The source and target ids and names, server name
 * and IP, and the operation are held here and copied into the shared DomainMigrateSvc bean, which
 * several overridden hooks read back. When replaceDomainInMigration is set, the ImportTask hooks
 * are overridden so the source domain id becomes the target id in JSON objects, domain objects,
 * validation batches and work sessions. Once the admin session for extraction is opened, a single
 * finally block reports progress, statistics, audit logs, a notification, tracker and diagnostic
 * data, clears upgrade state and deletes the extracted folder.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.objects.DiskSpaceObject;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.DiskAnalyzerUtils;
import com.velrino.infrastructure.utils.FileUtils;
import com.velrino.infrastructure.utils.StopWatch;
import com.velrino.infrastructure.utils.TarGzArchiver;
import com.velrino.management.coresvc.AuditLogInternalSvc;
import com.velrino.management.coresvc.DleQueryRequest;
import com.velrino.management.coresvc.EnvVariablesMgr;
import com.velrino.management.coresvc.FwmProxyManager;
import com.velrino.management.coresvc.GlobalDomainAssignmentSvc;
import com.velrino.management.coresvc.ImportDomainNotification;
import com.velrino.management.coresvc.InterBeanNotificationSvc;
import com.velrino.management.coresvc.MgmtHaSvc;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectDeletionException;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.QuerySvc;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.coresvc.TrackerDataSenderSvc;
import com.velrino.management.coresvc.UpgradeManager;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.annotations.SyncReadOperation;
import com.velrino.management.coresvc.cpdiag.CPDiagDumperSvc;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.DomainNotFoundException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.coresvc.ngm_api.ExportImportDomainTaskDetails;
import com.velrino.management.coresvc.ngm_api.UpgradeTaskDetails;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotification;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotificationStatus;
import com.velrino.management.dle.objects.TrackerLog;
import com.velrino.management.dle.queries.CpuuidQueryParam;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.dle.queries.ListQueryParam;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.dlecommon.ngm_api.DomainWorkSession;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.coresvc.DomainManagementSvc;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.mgmt_blade.objects.audit_logs.FinishImportDomainAuditLog;
import com.velrino.management.mgmt_blade.objects.audit_logs.StartImportDomainAuditLog;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.common.CPDiagDomainImportExportEvent;
import com.velrino.management.upgrade.common.UpgradeCpdiagHandler;
import com.velrino.management.upgrade.common.UpgradeFileUtils;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.ObjectFilter;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.PartiallyUpgradedObject;
import com.velrino.management.upgrade.objects.UpgradeMachineState;
import com.velrino.management.upgrade.objects.UpgradeStatsData;
import com.velrino.management.upgrade.objects.UserDomainLinkToIpsParameters;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.transaction.annotation.Transactional;

/**
 * Abstract base: subclasses supply handler choice, tar validation, failure cleanup, variable reset
 * and the pre, main and post migrate hooks, while this class fixes their order and does the shared
 * setup and cleanup around them.
 */
public abstract class MigrateImportDomainTask extends ImportTask {

	/**
	 * Public constants built at class load through prepareChars and decodeChars, in textual order
	 * before the static block runs.
	 */
	public static final String MIGRATE_IMPORT_NAME = decodeChars(prepareChars(""));
	public static final String MIGRATE_IMPORT_TYPE = decodeChars(prepareChars(""));
	public static final String MIGRATE_IMPORT_MODE = decodeChars(prepareChars(""));
	public static final String MIGRATE_IMPORT_PHASE = decodeChars(prepareChars(""));
	private static final String MIGRATE_IMPORT_STEP = decodeChars(prepareChars(""));
	private static final String MIGRATE_IMPORT_STAGE = decodeChars(prepareChars(""));
	private static final String MIGRATE_IMPORT_STATE = decodeChars(prepareChars(""));
	public static final String MIGRATE_IMPORT_KEY = decodeChars(prepareChars(""));

	/**
	 * Text table filled once by the static block at the end of the class; it is final, and every
	 * index used in this class must stay below its length of 175.
	 */
	private static final String[] strings;

	protected static final CPLogger logger4 = new CPLogger(MigrateImportDomainTask.class);
	/**
	 * Path built at class load from an environment variable and two fixed segments; if the
	 * variable is unset, System.getenv gives null and the path starts with the text null. runTask
	 * deletes this file at the end of a run when it exists.
	 */
	public static final File tempMigrateFile = new File(
			System.getenv(decodeChars(prepareChars(""))) + File.separator + decodeChars(prepareChars("")) + File.separator
					+ decodeChars(prepareChars("")));

	/**
	 * Diagnostic event for this run: created in each constructor with the operation name, filled
	 * by setCPDiagStartData, marked by shouldBeImported when global data is found, and written out
	 * by setCPDiagFinishData only when the upgrade started.
	 */
	protected CPDiagDomainImportExportEvent cpDiagEvent;

	/**
	 * When true, runTask stops after validateTarFile: no upgrade mode, no import, and the finally
	 * block skips all of its upgrade-only cleanup.
	 */
	private boolean validationsOnly;
	private DomainMigrateSvc.MigrateOperation operation;
	/**
	 * One object filter per domain, filled by initDomainClassFilters and read by
	 * requiredForDomainMigrate; a domain with no entry here rejects every object.
	 */
	protected Map<CPUUID, ObjectFilter> objectFiltersByDomain = new HashMap<>();
	protected DomainBaseClassesFilterHandler domainBaseFilterHandler;

	private String domainNameMigrateTo;
	private String domainNameMigrateFrom;
	private String serverName;
	private String serverIp;

	/**
	 * Source and target ids; setDomainIdMigrateFrom can overwrite the target with the source when
	 * a certain environment variable is present.
	 */
	private CPUUID domainIdMigrateTo;
	private CPUUID domainIdMigrateFrom;

	/**
	 * Work folder from extractFile; it stays null until extraction succeeds, and deleteFiles logs
	 * an error instead of deleting when it is null.
	 */
	private File destFile;

	/**
	 * Set true just before the import starts; the finally block of runTask uses it to decide
	 * whether stats, report, partial-object cleanup, audit log, notification, validation
	 * unsuppression and upgrade-state removal apply.
	 */
	protected boolean upgradeStarted;
	/**
	 * Turned off by verifyNoIpsAppiUpdatesInProgress when it refuses the run, so no upgrade stats
	 * are sent to the diagnostic handler afterwards.
	 */
	protected boolean upgradeStatsToCpDiagEnabled = true;

	/**
	 * Created fresh in each runTask call; scheduleReportTimerForMigrations schedules on it and the
	 * finally block of the import cancels it.
	 */
	protected Timer reportTimer;
	/**
	 * Switches on the id rewriting in the overridden import hooks; when false, each of those hooks
	 * passes straight through to ImportTask.
	 */
	private boolean replaceDomainInMigration;

	protected InterBeanNotificationSvc interBeanNotificationSvc2;

	protected TrackerDataSenderSvc trackerDataSenderSvc;

	protected EnvVariablesMgr envVariablesMgr;

	protected ObjectCrudSvc objectCrudSvc2;

	protected AuditLogInternalSvc auditLogInternalSvc;

	protected UpgradeManager upgradeManager2;

	protected CPDiagDumperSvc cpDiagDumperSvc2;

	protected DomainManagementSvc domainManagementSvc2;

	protected ServerConfiguration serverConfiguration2;

	protected DomainMigrateSvc domainMigrateSvc2;

	protected FwmProxyManager fwmProxyManager;

	protected QuerySvc querySvc2;

	protected GlobalDomainAssignmentSvc globalDomainAssignmentSvc;

	protected MgmtHaSvc mgmtHaSvc;

	protected ObjIdDuplicationFinderHandler objIdDuplicationFinderHandler;


	/**
	 * Looks up each service by bean name; all but DomainMigrateSvc and
	 * ObjIdDuplicationFinderHandler come from the parent context, so that parent must exist. It
	 * reads the inherited applicationContext field, so it must run after the super constructor
	 * call, as all three constructors do. A bean of the wrong type fails here with
	 * ClassCastException.
	 */
	private void initBeans() {
		domainManagementSvc2 = (DomainManagementSvc) applicationContext.getParent().getBean(strings[161]);
		interBeanNotificationSvc2 = (InterBeanNotificationSvc) applicationContext.getParent().getBean(strings[159]);
		trackerDataSenderSvc = (TrackerDataSenderSvc) applicationContext.getParent().getBean(strings[154]);
		envVariablesMgr = (EnvVariablesMgr) applicationContext.getParent().getBean(strings[149]);
		upgradeManager2 = (UpgradeManager) applicationContext.getParent().getBean(strings[163]);
		cpDiagDumperSvc2 = (CPDiagDumperSvc) applicationContext.getParent().getBean(strings[162]);
		serverConfiguration2 = (ServerConfiguration) applicationContext.getParent().getBean(strings[152]);
		domainMigrateSvc2 = (DomainMigrateSvc) applicationContext.getBean(strings[150]);
		fwmProxyManager = (FwmProxyManager) applicationContext.getParent().getBean(strings[158]);
		querySvc2 = (QuerySvc) applicationContext.getParent().getBean(strings[156]);
		globalDomainAssignmentSvc = (GlobalDomainAssignmentSvc) applicationContext.getParent().getBean(strings[153]);
		mgmtHaSvc = (MgmtHaSvc) applicationContext.getParent().getBean(strings[155]);
		auditLogInternalSvc = (AuditLogInternalSvc) applicationContext.getParent().getBean(strings[151]);
		objectCrudSvc2 = (ObjectCrudSvc) applicationContext.getParent().getBean(strings[160]);
		objIdDuplicationFinderHandler = (ObjIdDuplicationFinderHandler) applicationContext.getBean(strings[157]);
	}

	/**
	 * Full form with both source and target ids and names. The operation must be non-null because
	 * its name seeds the diagnostic event.
	 */
	public MigrateImportDomainTask(final boolean p_ValidationsOnly, final File p_ImportFile, final boolean p_IsEnteredManual, final String p_User,
							final AsyncTaskExecutor p_TaskExecutor, final DomainMigrateSvc.MigrateOperation operation, final CPUUID p_DomainIdToMigrateTo,
							final CPUUID p_DomainIdToMigrateFrom, final String domainNameMigrateTo, final String domainNameMigrateFrom,
							final String serverName, final String serverIp, final boolean replaceDomainInMigration,
							final ApplicationContext p_ApplicationContext, final CPUUID p_TaskId, final boolean reportToCPDiagEnabled) {
		super(p_ImportFile, p_IsEnteredManual, p_User, null, p_TaskId, p_TaskExecutor, p_ApplicationContext, false, false, reportToCPDiagEnabled, false);
		initBeans();
		domainBaseFilterHandler = new DomainBaseClassesFilterHandler();
		this.cpDiagEvent = new CPDiagDomainImportExportEvent(operation.getName());
		this.validationsOnly = p_ValidationsOnly;
		this.operation = operation;
		this.domainIdMigrateTo = p_DomainIdToMigrateTo;
		this.domainIdMigrateFrom = p_DomainIdToMigrateFrom;
		this.domainNameMigrateTo = domainNameMigrateTo;
		this.domainNameMigrateFrom = domainNameMigrateFrom;
		this.serverName = serverName;
		this.serverIp = serverIp;
		this.replaceDomainInMigration = replaceDomainInMigration;
		destFile = null;
		// taskId is also passed to super; only this constructor assigns it again afterwards.
		taskId = p_TaskId;
	}

	/**
	 * Variant with an explicit task name; it calls a different ImportTask constructor and does not
	 * reassign taskId.
	 */
	public MigrateImportDomainTask(final String p_TaskName, final boolean p_ValidationsOnly, final File p_ImportFile, final boolean p_IsEnteredManual, final String p_User,
							final AsyncTaskExecutor p_TaskExecutor, final DomainMigrateSvc.MigrateOperation operation, final CPUUID p_DomainIdToMigrateTo,
							final CPUUID p_DomainIdToMigrateFrom, final String domainNameMigrateTo, final String domainNameMigrateFrom,
							final String serverName, final String serverIp, final boolean replaceDomainInMigration,
							final ApplicationContext p_ApplicationContext, final CPUUID p_TaskId, final boolean reportToCPDiagEnabled) {
		super(p_TaskName, p_ImportFile, p_TaskId, p_TaskExecutor, p_ApplicationContext, false, p_User, null, false, false, reportToCPDiagEnabled);
		initBeans();
		domainBaseFilterHandler = new DomainBaseClassesFilterHandler();
		this.cpDiagEvent = new CPDiagDomainImportExportEvent(operation.getName());
		this.validationsOnly = p_ValidationsOnly;
		this.operation = operation;
		this.domainIdMigrateTo = p_DomainIdToMigrateTo;
		this.domainIdMigrateFrom = p_DomainIdToMigrateFrom;
		this.domainNameMigrateTo = domainNameMigrateTo;
		this.domainNameMigrateFrom = domainNameMigrateFrom;
		this.serverName = serverName;
		this.serverIp = serverIp;
		this.replaceDomainInMigration = replaceDomainInMigration;
		destFile = null;
	}

	/**
	 * Variant without a source domain: domainIdMigrateFrom and domainNameMigrateFrom stay null
	 * until their setters run, and the overridden hooks that call equals on
	 * getDomainIdMigrateFrom() need the id set first.
	 */
	public MigrateImportDomainTask(final boolean p_ValidationsOnly, final File p_ImportFile, final boolean p_IsEnteredManual, final String p_User,
			final AsyncTaskExecutor p_TaskExecutor, final DomainMigrateSvc.MigrateOperation operation, final CPUUID p_DomainIdToMigrateTo,
			final String domainNameMigrateTo, final String serverName, final String serverIp,
			final boolean replaceDomainInMigration, final ApplicationContext p_ApplicationContext, final CPUUID p_TaskId,
								   final boolean reportToCPDiagEnabled) {
		super(p_ImportFile, p_IsEnteredManual, p_User, null, p_TaskId, p_TaskExecutor, p_ApplicationContext, false, false, reportToCPDiagEnabled, false);
		initBeans();
		domainBaseFilterHandler = new DomainBaseClassesFilterHandler();
		this.cpDiagEvent = new CPDiagDomainImportExportEvent(operation.getName());
		this.validationsOnly = p_ValidationsOnly;
		this.operation = operation;
		this.domainIdMigrateTo = p_DomainIdToMigrateTo;
		this.domainNameMigrateTo = domainNameMigrateTo;
		this.serverName = serverName;
		this.serverIp = serverIp;
		this.replaceDomainInMigration = replaceDomainInMigration;
		destFile = null;
	}

	public boolean isValidationsOnly() {
		return validationsOnly;
	}

	public String getDomainNameMigrateTo() {
		return domainNameMigrateTo;
	}

	public void setDomainNameMigrateTo(final String p_DomainNameToMigrateTo) {
		domainNameMigrateTo = p_DomainNameToMigrateTo;
	}

	public String getDomainNameMigrateFrom() {
		return domainNameMigrateFrom;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(final String p_ServerName) {
		serverName = p_ServerName;
	}

	public String getServerIp() {
		return serverIp;
	}

	public File getDestFile() {
		return destFile;
	}

	public void setServerIp(final String p_ServerIp) {
		serverIp = p_ServerIp;
	}

	public CPUUID getDomainIdMigrateTo() {
		return domainIdMigrateTo;
	}

	/**
	 * Also pushes the id into DomainMigrateSvc, so the service and this task hold the same target;
	 * setMigrateSvcVars later copies every field again.
	 */
	@Override
	public void setDomainIdMigrateTo(final CPUUID p_DomainIdToMigrateTo) {
		domainIdMigrateTo = p_DomainIdToMigrateTo;
		domainMigrateSvc2.setDomainIdMigrateTo(domainIdMigrateTo);
	}

	public CPUUID getDomainIdMigrateFrom() {
		return domainIdMigrateFrom;
	}

	@Override
	public void setDomainIdMigrateFrom(final CPUUID p_DomainIdToMigrateFrom) {
		domainIdMigrateFrom = p_DomainIdToMigrateFrom;
		domainMigrateSvc2.setDomainIdMigrateFrom(domainIdMigrateFrom);
		// Only the source id is sent to the service here; if the environment variable at
		// strings[39] is present, the local target id is set to the source id, otherwise it is
		// left unchanged. Example: source A, target B and the variable set gives target A locally,
		// while the service keeps B until setMigrateSvcVars runs.
		domainIdMigrateTo = (System.getenv(strings[39]) != null) ? p_DomainIdToMigrateFrom : domainIdMigrateTo;
	}

	public void setDomainNameMigrateFrom(final String p_DomainNameToMigrateFrom) {
		domainNameMigrateFrom = p_DomainNameToMigrateFrom;
		// Same rule for names, keyed by a different table entry: with the variable at strings[20]
		// present, the target name becomes the source name.
		domainNameMigrateTo = (System.getenv(strings[20]) != null) ? p_DomainNameToMigrateFrom : domainNameMigrateTo;
	}

	protected DomainMigrateSvc.MigrateOperation getOperation() {
		return operation;
	}

	/**
	 * Keeps the diagnostic event's operation name in step with the operation; the argument must be
	 * non-null.
	 */
	public void setOperation(final DomainMigrateSvc.MigrateOperation operation) {
		this.operation = operation;
		cpDiagEvent.setOperationName(operation.getName());
	}

	/**
	 * Returns the task id on every path that does not throw. Progress moves 5, 10, 20 and then
	 * 100. A failure in the pre-check block is reported and rethrown, while a failure after
	 * extraction starts is logged, turned into a FAILURE result and not rethrown, so the finally
	 * block always completes the cleanup.
	 */
	@Override
	public CPUUID runTask() {
		String finishMessage = null;
		boolean succeeded = false;
		upgradeStarted = false;
		// Debug mode is switched off again in the pre-check catch and in the finally block.
		turnDebugs(true);
		ImportDomainNotification.ImportDomainResult importDomainResult = ImportDomainNotification.ImportDomainResult.SUCCESS;
		ExportImportDomainTaskDetails taskDetails = null;
		// A new Timer per run, used by the stats reporting started in initUpgradeStatsObjects and
		// cancelled near the end of the finally block.
		reportTimer = new Timer();

		// After an abort the task first checks for pending post-install work; if there is some, it
		// runs it under an admin session and returns at once without importing. Otherwise it logs,
		// closes the session and falls through to a normal import.
		if (aborted == true) {
			if (!validationsOnly) {
				// The debug log location file is only written for real imports, not for
				// validation-only runs.
				UpgradeFileUtils.createDebugLogsLocationFile(strings[88]);
			}
			ImportUtils.getSystemSessionManager().activateAdminSession();
			if (shouldRunUpgradePostInstall()) {
				TdLog.info(strings[80]);
				runMajorUpgradePostInstall();
				ImportUtils.getSystemSessionManager().deactivateAdminSession();
				return taskId;
			}
			TdLog.info(strings[90]);
			ImportUtils.getSystemSessionManager().deactivateAdminSession();
		}

		// Pre-checks before anything is extracted or put into upgrade mode, so a failure only
		// needs the task marked failed at 100, a tracker entry and the exception rethrown.
		try {
			// Details start as SUCCEEDED and are replaced by a FAILED copy if the import block
			// fails.
			taskDetails = createTaskDetails(TaskNotificationStatus.SUCCEEDED);
			createOrUpdateTask(5, strings[81]);
			validateMigrateDomain();
			preStartActions();
		} catch (Throwable e) {
			TdLog.error(logger4, e, strings[96]);
			turnDebugs(false);
			createOrUpdateTask(100, e.getMessage(), TaskNotificationStatus.FAILED);
			sendLogToTracker(strings[85], e.getMessage());
			throw e;
		}

		try {
			// Admin session for extraction and import; the finally block opens its own
			// system-domain session for its cleanup.
			ImportUtils.getSystemSessionManager().activateAdminSession();
			createOrUpdateTask(10, strings[99]);
			// importPath is set from the extracted folder before the subclass hooks run, and
			// doMigrateDomain later receives it.
			destFile = extractFile();
			importPath = destFile.getPath();
			// chooseHandler and setMigrateSvcVars both run before validateTarFile, so the tar
			// check sees the handler chosen and the service populated.
			chooseHandler();
			setMigrateSvcVars();
			validateTarFile();

			if (!validationsOnly) {
				upgradeStarted = true;
				if (serverConfiguration2.isMultiDomain()) {
					// Unlike the aborted path, here the debug log location file is written only on
					// multi-domain servers.
					UpgradeFileUtils.createDebugLogsLocationFile(strings[77]);
				}
				// Stats objects are created with the timer and installed tools version before the
				// import and finalised for all domains right after it.
				initUpgradeStatsObjects(reportTimer, getInstalledVersionUpgradeTools());
				doMigrateImport();
				finalizeUpgradeStatsAllDomain();
			}
			// Also reached by validation-only runs, which count as success once validateTarFile
			// passes.
			succeeded = true;
		} catch (Throwable e) {
			// Stats only exist once upgradeStarted is true, so their failure handling is skipped
			// for earlier failures.
			if (upgradeStarted) {
				handleStatisticsWhenImportFails(e, null);
			}
			taskDetails = createTaskDetails(TaskNotificationStatus.FAILED);
			importDomainResult = ImportDomainNotification.ImportDomainResult.FAILURE;
			TdLog.error(logger4, e, strings[91], getDomainNameMigrateTo(), getDomainIdMigrateTo());
			// The user message is a fixed prefix plus the exception message; a null message makes
			// the text end in null.
			finishMessage = strings[82] + e.getMessage();
			succeeded = false;
			uponFailureActions();
		} finally {
			// Subclasses can change the success text through getSuccessMessage.
			String messageToReportToUser = succeeded ? getSuccessMessage() : finishMessage;
			if (this.upgradeStarted) {
				// The all-domains stats record gets the final user message and a last-updated time
				// in epoch milliseconds.
				if (upgradeStatsUtils != null && (upgradeStatsUtils.getUpgradeStatsAllDomains() != null)) {
					final UpgradeStatsData upgradeStatsData = upgradeStatsUtils.getUpgradeStatsAllDomains();
					upgradeStatsData.setDescription(messageToReportToUser);
					upgradeStatsData.setLastUpdatedDate(new Date().getTime());
				}

				// The report is generated whenever the upgrade started, and its path message is
				// appended to the user message; without stats utilities an empty string is
				// appended.
				final String finalReportPathMessage = generateUpgradeReport();
				if (upgradeStatsToCpDiagEnabled) {
					TdLog.info(logger4, strings[101]);
					cpdiagHandler.UpgradeStatsToCPDiag(UpgradeCpdiagHandler.Phase.IMPORT);
				}
				messageToReportToUser = messageToReportToUser + (upgradeStatsUtils != null
						? upgradeStatsUtils.getFinalReportPathMessage(finalReportPathMessage, messageToReportToUser) : "");
			}

			// Separate admin session on the system domain, closed by its uid below, so the task
			// record and the upgrade cleanup run under it.
			String systemSessionUid = ImportUtils.getSystemSessionManager().activateAdminSession(ObjectsConstants.Domains.SYSTEM_DOMAIN);
			createOrUpdateTaskAndTaskDetails(100, messageToReportToUser, succeeded ? TaskNotificationStatus.SUCCEEDED : TaskNotificationStatus.FAILED, taskDetails, 100);
			// Upgrade-only cleanup in this order: delete leftover partial objects of the target,
			// write the finish audit log, publish the result notification, unsuppress validations
			// (dropping the target on failure), then leave upgrade mode.
			if (this.upgradeStarted) {
				deleteAllPartiallyUpgradedObjectsForMigrate(getDomainIdMigrateTo());
				createFinishImportDomainAuditLog();
				publishImportDomainNotification(getDomainIdMigrateTo(), importDomainResult, domainMigrateSvc2.isDomainDuringImportToSMCBackup());
				unsuppressDomainsValidations(succeeded);
				removeUpgradeState();
			}

			ImportUtils.getSystemSessionManager().deactivateAdminSession(systemSessionUid);
			setCPDiagFinishData(upgradeStarted, succeeded); //report operationSucceeded to cpDiag
			// Deletes the extracted folder unless the environment value checked in deleteFiles is
			// set; the return value is ignored.
			deleteFiles(destFile);

			// The tracker status entry depends on the outcome, and the description is the same
			// message shown to the user.
			sendLogToTracker(succeeded ? strings[78] : strings[95], messageToReportToUser);
			TdLog.info(strings[83], getDomainNameMigrateTo(), getDomainIdMigrateTo());
			if (tempMigrateFile.exists()) {
				TdLog.info(logger4, strings[104]);
				tempMigrateFile.delete();
			}

			// Subclass reset runs after every other finally step that uses the migrate variables,
			// including the tracker and log lines above.
			clearMigrateVars();
			turnDebugs(false);
			// Timer cancel and log collection are wrapped so that a failure there only prints a
			// stack trace and the task id is still returned.
			try {
				reportTimer.cancel();
				if (this.upgradeStarted) {
					UpgradeFileUtils.collectLogFiles(strings[84], succeeded);
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		TdLog.info(strings[100]);
		return getTaskId();
	}

	/**
	 * Delegates the import permission check to the domain management service; a
	 * ValidationException means the caller may not import.
	 */
	public void checkPermissions() throws ValidationException {
		domainManagementSvc2.permissionsCheckForImportDomain();
	}

	/**
	 * Overridable success text used as the user message when the task succeeds.
	 */
	protected String getSuccessMessage() {
		return strings[21];
	}

	/**
	 * Order matters: start diagnostics need the target id and start the stopwatch, setUpgradeState
	 * refuses to continue while IPS or APPI updates run, the start audit log comes before the
	 * subclass hooks, and pre, main and post hooks run in sequence on the extracted path.
	 */
	private void doMigrateImport() throws Throwable {
		TdLog.info(logger4, strings[106], getDomainNameMigrateTo(), getDomainIdMigrateTo());
		setCPDiagStartData();
		setUpgradeState();
		createOrUpdateTask(20, getTaskDescription(getDomainNameMigrateTo()));
		createStartImportDomainAuditLog();
		preMigrateActions();
		doMigrateDomain(importPath);
		postMigrateActions();
		TdLog.info(logger4, strings[107], getDomainNameMigrateTo(), getDomainIdMigrateTo());
	}

	/**
	 * Runs after extraction and before setMigrateSvcVars and validateTarFile.
	 */
	protected abstract void chooseHandler() throws Exception;

	/**
	 * This method preforms validations on the tar file
	 */
	protected abstract void validateTarFile();


	/**
	 * Called once at the end of every run that reaches the finally block of the import.
	 */
	protected abstract void clearMigrateVars();

	/**
	 * Creating the taskDetails
	 */
	protected ExportImportDomainTaskDetails createTaskDetails(final TaskNotificationStatus statusCode) {
		ExportImportDomainTaskDetails eIDTaskDetails = new ExportImportDomainTaskDetails();
		eIDTaskDetails.setTaskNotification(getTaskId());
		eIDTaskDetails.setStatusCode(statusCode);
		eIDTaskDetails.setStatusDescription(strings[32]);
		return eIDTaskDetails;
	}

	/**
	 * Carries the target id, the result and whether the service reports the domain as being
	 * imported to SMC backup.
	 */
	private void publishImportDomainNotification(final CPUUID p_DomainId, final ImportDomainNotification.ImportDomainResult p_Result, final boolean p_ImportToSMCBackup) {
		ImportDomainNotification notification = new ImportDomainNotification(p_DomainId);
		notification.setResult(p_Result);
		notification.setImportToSMCBackup(p_ImportToSMCBackup);
		interBeanNotificationSvc2.publish(notification);
	}

	/**
	 * Copies every migrate parameter into the shared service, which overridden hooks such as
	 * getEvaluatedDomainBase and initDomainClassFilters read back; setter calls made before this
	 * point are reflected in it.
	 */
	protected void setMigrateSvcVars() throws IOException {
		domainMigrateSvc2.setMigrateTaskOperation(getOperation());
		domainMigrateSvc2.setDomainIdMigrateTo(getDomainIdMigrateTo());
		domainMigrateSvc2.setDomainIdMigrateFrom(getDomainIdMigrateFrom());
		domainMigrateSvc2.setDomainNameMigrateTo(getDomainNameMigrateTo());
		domainMigrateSvc2.setDomainNameMigrateFrom(getDomainNameMigrateFrom());
		domainMigrateSvc2.setServerNameToMigrate(getServerName());
		domainMigrateSvc2.setServerIpToMigrate(getServerIp());
	}

	/**
	 * Deletes all the partially upgraded objects of the given domain.
	 *
	 * @param p_DomainUid the domain uid to delete partially upgraded objects from (domain to migrate-import to)
	 */
	@Transactional
	private void deleteAllPartiallyUpgradedObjectsForMigrate(final CPUUID p_DomainUid) {
		try {
			List<PartiallyUpgradedObject> nonUpdatedObjs = objectStore.findResultsWithParamsArrayNamedQuery(PartiallyUpgradedObject.class,
					strings[53], new DleQueryParamBase[] {new CpuuidQueryParam(strings[52], p_DomainUid)});
			if (nonUpdatedObjs != null && !nonUpdatedObjs.isEmpty()) {
				TdLog.info(strings[55], nonUpdatedObjs.size());
				for (PartiallyUpgradedObject obj : nonUpdatedObjs) {
					TdLog.info(strings[57], obj.getClass(), obj.getObjId());
					objectCrudSvc2.delete(obj);
				}
			} else {
				TdLog.info(strings[54]);
			}
		}
		catch (ObjectNotFoundException | ObjectDeletionException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
			TdLog.error(strings[58], e);
			throw new CpmGeneralException(strings[59], null, strings[56]);
		}
	}

	@Override
	protected void scheduleReportTimerForMigrations() {
		if (reportTimerTask != null) {
			reportTimer.schedule(reportTimerTask, 10000, 30000);
		}
	}

	/**
	 * Called from the catch of the import block, before the finally cleanup runs.
	 */
	protected abstract void uponFailureActions();

	/**
	 * Runs in the pre-check block; an exception here marks the task failed and is rethrown.
	 */
	protected abstract void preStartActions();

	/**
	 * Runs after upgrade mode is set and the start audit log is written.
	 */
	protected abstract void preMigrateActions();

	/**
	 * Receives the path of the extracted folder.
	 */
	protected abstract void doMigrateDomain(final String p_Path) throws Throwable;

	/**
	 * Runs last in doMigrateImport, before the stats are finalised.
	 */
	protected abstract void postMigrateActions() throws IOException;

	/**
	 * Validation - checks the environment, the import file and the free disk space
	 * @throws CpmGeneralException
	 */
	protected void validateMigrateDomain() throws CpmGeneralException {
		TdLog.info(logger4, strings[70], getDomainNameMigrateTo(), getDomainIdMigrateTo());

		String cpReplaceDomainsAllowed = envVariablesMgr.getValue(strings[66]);
		// Any non-null value blocks the import; only an absent value lets it pass.
		if (cpReplaceDomainsAllowed != null) {
			throw new CpmGeneralException(strings[71], null, strings[72]);
		}

		if (importFile == null) {
			throw new CpmGeneralException(strings[74], null, strings[73]);
		}

		// The suffix check comes before the existence check, so a missing file with the wrong
		// suffix reports the suffix error.
		if (!importFile.getName().endsWith(strings[67])) {
			throw new CpmGeneralException(strings[65], null,
					strings[68]);
		}

		if (!importFile.exists()) {
			throw new CpmGeneralException(strings[69], null, String.format(strings[75], importFile.getName()));
		}

		List<DiskSpaceObject> diskSpaces = DiskAnalyzerUtils.getDiskSpace();
		for (DiskSpaceObject space : diskSpaces) {
			// Usable space over total space as a fraction. Example: 9 GB usable of 100 GB gives
			// 0.09, below 0.1, so the import fails naming that partition. A total of zero gives
			// NaN or infinity, and neither compares below 0.1.
			double spaceLeftRatio = (((double) space.getUsableSpace()) / space.getTotalSpace());
			if (spaceLeftRatio < 0.1) {
				throw new CpmGeneralException(strings[76], null, strings[64] + space.getPartitionName());
			}
		}
	}

	/**
	 * Returns descriptions of the running IPS/APPI update tasks, or null if they could not be queried.
	 *
	 * @return List of strings
	 */
	private List<String> getIpsAppiUpdateTasks() {
		List<String> list = null;
		String uid = null;
		try {
			TdLog.info(logger4, strings[18]);
			uid = ImportUtils.getSystemSessionManager().activateAdminSession(ObjectsConstants.Domains.GLOBAL_DOMAIN);
			final DleQueryRequest taskNotificationsQuery = getDleQueryRequest();
			List<TaskNotification> result = getTaskNotifications(taskNotificationsQuery);
			list = inspectTaskNotifications(result);
		} catch (final Exception e) {
			TdLog.error(logger4, strings[17] + e);
			return list;
		} finally {
			if (uid != null) {
				ImportUtils.getSystemSessionManager().deactivateAdminSession(uid);
			}
		}
		return list;
	}

	/**
	 * Returns a new list and never null; a null or empty input gives an empty list. A task is kept
	 * when its display name contains any of three fixed fragments, and each kept task adds one
	 * message built from its display name and domain name.
	 */
	private List<String> inspectTaskNotifications(final List<TaskNotification> tasks) {
		final List<String> list = new LinkedList<String>();
		if (!CollectionUtils.isEmpty(tasks)) {
			TdLog.info(logger4, strings[6] + tasks.size());
			for (final TaskNotification taskNotification : tasks) {
				if (taskNotification.getDisplayName().contains(strings[8])
						|| taskNotification.getDisplayName().contains(strings[9])
						|| taskNotification.getDisplayName().contains(strings[1])) {
					TdLog.error(logger4, strings[2] + taskNotification.getDisplayName() + strings[3] + taskNotification.getInitiator() + strings[10]);
					final String domain = retrieveDomainName(taskNotification);
					list.add(strings[4] + taskNotification.getDisplayName() + strings[7] + domain + strings[5]);
				}
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Falls back to the domain id as text when the lookup throws DomainNotFoundException; any
	 * other exception reaches getIpsAppiUpdateTasks, which turns it into a null result.
	 */
	private String retrieveDomainName(final TaskNotification taskNotification) {
		DomainBase currentDomain = null;
		String result = null;
		try {
			currentDomain = domainManagementSvc2.getDomainById(taskNotification.getDomainId());
			result = currentDomain.getName();
		} catch (final DomainNotFoundException e2) {
			TdLog.error(strings[26] + taskNotification.getDisplayName());
			result = taskNotification.getDomainId().toString();
		}
		return result;
	}

	/**
	 * A named query with one list parameter holding only INPROGRESS, so only running tasks come
	 * back.
	 */
	private DleQueryRequest getDleQueryRequest() {
		final List<Object> paramList = new ArrayList<Object>();
		final DleQueryRequest taskNotificationsQuery = new DleQueryRequest(strings[63]);
		paramList.add(TaskNotificationStatus.INPROGRESS);
		final ListQueryParam param = new ListQueryParam(strings[62], paramList);
		taskNotificationsQuery.addDleQueryParams(new DleQueryParamBase[] {param});
		return taskNotificationsQuery;
	}

	@Transactional
	private List<TaskNotification> getTaskNotifications(final DleQueryRequest taskNotificationsQuery) {
		return querySvc2.query(taskNotificationsQuery).getResultList();
	}

	@Override
	protected void initDomainClassFilters(final DomainBase p_DomainBase, CPUUID p_DomainUid, final boolean p_IsfromLatestTar) {
		if (p_DomainUid.equals(getDomainIdMigrateTo()) && !domainMigrateSvc2.isCloneDomain()) {
			// Unless cloning, the target domain's filter is kept under the source domain id
			p_DomainUid = getDomainIdMigrateFrom();
		}

		ObjectFilter currentDomainFilter = domainBaseFilterHandler.getDomainFilter(p_DomainBase);
		objectFiltersByDomain.put(p_DomainUid, currentDomainFilter);
	}

	/**
	 * Clears what setUpgradeState set up: stops forced system-domain audit logs, leaves upgrade
	 * mode for the target and system domains, tells the service the operation finished, and sets
	 * an environment value to null.
	 */
	private void removeUpgradeState() {
		TdLog.info(strings[171]);
		auditLogInternalSvc.cancelForceEnableDomainLogsForThread(ObjectsConstants.Domains.SYSTEM_DOMAIN); //stop forcing system-domain audit logs
		upgradeManager2.unsetUpgradeModeForDomain(getDomainIdMigrateTo()); //clear upgrade mode for the migrated domain
		upgradeManager2.unsetUpgradeModeForDomain(ObjectsConstants.Domains.SYSTEM_DOMAIN); //clear upgrade mode for system-domain
		domainMigrateSvc2.finishMigrateDomainOperation();
		envVariablesMgr.updateValue(strings[170], null);
	}

	/**
	 * The IPS and APPI check runs first, so a refusal happens before the environment value or
	 * upgrade mode is set. It then records the target id in an environment value, forces
	 * system-domain audit logs for this thread, puts both domains into upgrade mode and turns
	 * strict upgrade mode off.
	 */
	private void setUpgradeState() {
		TdLog.info(logger4, strings[172], getDomainIdMigrateTo());
		verifyNoIpsAppiUpdatesInProgress();
		envVariablesMgr.updateValue(strings[173], getDomainIdMigrateTo().toString());
		auditLogInternalSvc.forceEnableDomainLogsForThread(ObjectsConstants.Domains.SYSTEM_DOMAIN);
		upgradeManager2.setUpgradeModeForDomain(getDomainIdMigrateTo());
		upgradeManager2.setUpgradeModeForDomain(ObjectsConstants.Domains.SYSTEM_DOMAIN);
		serverConfiguration2.setStrictUpgradeMode(false);
	}

	/**
	 * Fails if IPS/APPI update tasks are still running.
	 */
	private void verifyNoIpsAppiUpdatesInProgress() {
		// CollectionUtils.isEmpty treats the null result of a failed query as empty, so the check
		// passes when the task query itself fails.
		final List<String> moreThanOneRunningIpsAppiTasks = getIpsAppiUpdateTasks();
		if (!CollectionUtils.isEmpty(moreThanOneRunningIpsAppiTasks)) {
			upgradeStatsToCpDiagEnabled = false; // no upgrade stats are sent to CPDiag for this run
			throw new CpmGeneralException(strings[41], null, moreThanOneRunningIpsAppiTasks.toString());
		}
		TdLog.info(strings[40]);
	}

	private File extractFile() throws IOException {
		// The work folder is a sibling of the archive with a fixed name; deleteFiles removes it at
		// the end of the run.
		File workFolder = new File(importFile.getParentFile(), strings[45]);
		TarGzArchiver.extractTar(importFile, workFolder);
		return workFolder;
	}

	/**
	 * Returns true without deleting when the environment value at strings[166] is set, and true
	 * with an error log when the folder is null; otherwise it returns the result of
	 * FileUtils.deleteDir.
	 */
	private boolean deleteFiles(File p_Dir) {
		if (envVariablesMgr.getValue(strings[166]) != null) {
			TdLog.info(logger4, strings[165]);
			return true;
		}

		if (p_Dir != null) {
			TdLog.debug(logger4, strings[167]);
			return FileUtils.deleteDir(p_Dir);
		}

		TdLog.error(logger4, strings[164]);
		return true;
	}

	/**
	 * Needs importFile and the target id to be non-null; it starts the stopwatch that
	 * setCPDiagFinishData stops and reports the input size in MB.
	 */
	private void setCPDiagStartData() {
		TdLog.info(strings[11]);
		cpDiagEvent.setDomainId(getDomainIdMigrateTo().toString());
		cpDiagEvent.startStopWatch();
		cpDiagEvent.setMachineId(domainManagementSvc2.getCurrentMdsId().toString());
		cpDiagEvent.setInputFileSize(UpgradeFileUtils.fileSizeInMB(importFile.getPath()));
		cpDiagEvent.setMigrateArgs(getMigrateArgs());
		//set default values, they may be updated during the import process
		cpDiagEvent.setAssignToGlobal(false);
		cpDiagEvent.setAssignToIps(false);
		cpDiagEvent.setAssignToAppi(false);
	}

	/**
	 * The stopwatch is always stopped and a failure always gets the import-failed code, but the
	 * event is written to XML only when the upgrade started, so validation-only runs and failures
	 * before the import leave nothing written.
	 */
	private void setCPDiagFinishData(final boolean upgradeStarted, final boolean operationSucceeded) {
		TdLog.info(strings[174]);
		cpDiagEvent.endStopWatch();
		if (!operationSucceeded) {
			cpDiagEvent.setErrorCode(CPDiagDomainImportExportEvent.ErrorCode.IMPORT_DOMAIN_FAILED.getVal());
		}
		if (upgradeStarted) {
			cpDiagEvent.setOperationSucceeded(operationSucceeded);
			cpDiagDumperSvc2.dumpObjToXml(cpDiagEvent);
		}
	}

	@Transactional
	private void createStartImportDomainAuditLog() {
		TdLog.info(strings[19], getDomainIdMigrateTo());
		StartImportDomainAuditLog log = new StartImportDomainAuditLog();
		log.setCreatedDomainId(getDomainIdMigrateTo());
		auditLogInternalSvc.log(log);
	}

	@Transactional
	private void createFinishImportDomainAuditLog() {
		TdLog.info(strings[60], getDomainIdMigrateTo());
		FinishImportDomainAuditLog log = new FinishImportDomainAuditLog();
		log.setCreatedDomainId(getDomainIdMigrateTo());
		auditLogInternalSvc.log(log);
	}

	/**
	 * Failures inside the block that builds and sends the log are logged and swallowed, so they do
	 * not fail the task; a null description leaves the additional fields unset.
	 */
	protected void sendLogToTracker(final String p_Status, final String p_StatusDescription) {
		TdLog.info(strings[34], getDomainNameMigrateTo());
		String msgOperation = getOperation().getName();
		try {
			TrackerLog log = new TrackerLog();
			log.setOperation(msgOperation);
			//display operation and domain together
			log.setDisplayedSimpleFieldsChanges(msgOperation + " " + getDomainNameMigrateTo());
			log.setSubject(strings[37]);
			log.setStatus(p_Status);
			if (p_StatusDescription != null) {
				Map<String, String> additionalFields = new HashMap<String, String>();
				additionalFields.put(strings[36], p_StatusDescription);
				log.setAdditionalFields(additionalFields);
			}
			TdLog.info(logger4, strings[38], msgOperation, p_Status);
			trackerDataSenderSvc.sendLogToTracker(log, ObjectsConstants.Domains.SYSTEM_DOMAIN);
		} catch (Throwable e) {
			TdLog.error(logger4, e, strings[35], msgOperation, getDomainIdMigrateTo());
		}
	}


	@Transactional
	@SyncReadOperation
	protected boolean isIpsVersionExists(String ipsVersion) {
		boolean ipsVersionExists = false;

		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put(strings[12], ipsVersion);
			final Iterable<CPUUID> cursor = querySvc2.buildNamedQueryByDomainAndReturnCursor(CPUUID.class, strings[14], paramMap, true);
			if (cursor.iterator().hasNext()) {
				ipsVersionExists = true;
			}
			querySvc2.closeCursor(cursor);
			TdLog.debug(logger4, strings[13], ipsVersionExists, ipsVersion);
		} catch (Exception e) {
			TdLog.error(logger4, e, strings[15]);
		}
		return ipsVersionExists;
	}

	/**
	 * Returns a running StopWatch only when one environment value is present and another differs
	 * from a fixed text; otherwise it returns null, which measureTimeStop accepts.
	 */
	protected StopWatch measureTimeStart() {
		StopWatch timer = null;
		if (envVariablesMgr.getValue(strings[29]) != null) {
			if (!envVariablesMgr.getValue(strings[28]).equals(strings[27])) {
				timer = new StopWatch();
				timer.start();
			}
		}
		return timer;
	}

	/**
	 * Its checks use different table entries from measureTimeStart; when they pass but the timer
	 * is null, it only logs and returns.
	 */
	protected void measureTimeStop(final StopWatch timer, final String objectsCount) {
		if (envVariablesMgr.getValue(strings[50]) != null) {
			if (!envVariablesMgr.getValue(strings[46]).equals(strings[47])) {
				if (timer == null) {
					TdLog.info(strings[48]);
					return;
				}
				timer.stop();
				TdLog.info(logger4, strings[49], objectsCount, timer);
			}
		}
	}

	/**
	 * Reads extra data for the source domain from the extracted folder, so destFile must be set,
	 * and the cast requires the service to return UserDomainLinkToIpsParameters for that key.
	 */
	protected void initIpsObjectsIdsMappingUsedInLinks() {
		UserDomainLinkToIpsParameters linkToIpsParameters = (UserDomainLinkToIpsParameters)
				getMigrateExtraDataSvc().importExtraData(getDestFile().getPath(), getDomainIdMigrateFrom(), strings[16]);
		domainMigrateSvc2.setIpsObjectsUsedInLinksOfDomain(linkToIpsParameters.getIpsObjectsIncludedInLinks());
	}

	@Override
	protected boolean acceptedByCustomFilters(final CPUUID p_DomainUid, final String p_ObjName) {
		if (!requiredForDomainMigrate(p_DomainUid, p_ObjName)) {
			return false;
		}
		return true;
	}

	/**
	 * True only when a filter exists for the domain and accepts the object name.
	 */
	private boolean requiredForDomainMigrate(final CPUUID p_DomainUid, final String p_ObjName) {
		ObjectFilter currentDomainFilter = objectFiltersByDomain.get(p_DomainUid);
		if (currentDomainFilter != null && currentDomainFilter.shouldBeImported(p_ObjName)) {
			return true;
		}
		return false;
	}

	@Override
	protected boolean shouldBeImported(final CPUUID p_DomainUid, UpgradeMachineState p_UpgradeMachineState) {
		TdLog.info(strings[25], p_DomainUid);
		if (p_DomainUid.equals(ObjectsConstants.Domains.LOG_DOMAIN)) {
			return false;
		} else if (p_DomainUid.equals(ObjectsConstants.Domains.GLOBAL_DOMAIN)) {
			cpDiagEvent.setAssignToGlobal(true); //true if global domain data exist in the export file
			return ObjectsConstants.Domains.GLOBAL_DOMAIN.equals(getDomainIdMigrateTo()); //don't import global operations except for global migrate operation
		}

		return true;
	}

	@Override
	protected boolean shouldRunMigrateTools(final CPUUID p_DomainUid) {
		TdLog.info(strings[30], p_DomainUid);
		if (ObjectsConstants.Domains.SYSTEM_DOMAIN.equals(p_DomainUid)) {
			return false;
		}
		return true;
	}

	@Override
	protected DomainBase getEvaluatedDomainBase(DomainBase domain) {
		if ((domainMigrateSvc2.isCloneDomain()) && (domainMigrateSvc2.getDomainIdMigrateTo().equals(domain.getObjId()))) {
			domain.setName(getDomainNameMigrateTo());
			domain.setDisplayName(getDomainNameMigrateTo());
		} else if (getDomainIdMigrateFrom().equals(domain.getObjId())) {
			domain.setObjId(getDomainIdMigrateTo());
			domain.setName(getDomainNameMigrateTo());
			domain.setDisplayName(getDomainNameMigrateTo());
		}

		return domain;
	}

	@Override
	protected DomainBase getDomainBase(final Map<CPUUID, DomainBase> extractedDomains, final CPUUID domainId) {
		TdLog.info(strings[0], domainId);

		DomainBase domainBase = extractedDomains.get(domainId);
		if (!isReplaceDomainInMigration()) {
			return domainBase;
		}

		return getEvaluatedDomainBase(domainBase);
	}

	@Override
	protected void updateJsonFolderObjects(final List<JsonObject> arrays, final Class<?> objectClass, final CPUUID domainId) throws Exception {
		TdLog.debug(strings[43], domainId);

		if (!isReplaceDomainInMigration()) {
			super.updateJsonFolderObjects(arrays, objectClass, domainId);
			return;
		}

		if (getDomainIdMigrateFrom().equals(domainId)) {
			StopWatch timer = measureTimeStart();
			for (JsonObject jsonObj : arrays) {
				jsonObj.replaceValueInObject(getDomainIdMigrateFrom().toString(), getDomainIdMigrateTo().toString());
			}

			measureTimeStop(timer, strings[42] + arrays.size() + strings[44]);
		}

		super.updateJsonFolderObjects(arrays, objectClass, domainId);
	}

	@Override
	protected void upgradeJsonRegularObjects(final List<JsonObject> arrays, final Class<?> objectClass, final CPUUID domainId) throws Exception {
		TdLog.debug(strings[23], domainId);

		if (!isReplaceDomainInMigration()) {
			super.upgradeJsonRegularObjects(arrays, objectClass, domainId);
			return;
		}

		if (getDomainIdMigrateFrom().equals(domainId)) {
			StopWatch timer = measureTimeStart();

			for (JsonObject jsonObj : arrays) {
				jsonObj.replaceValueInObject(getDomainIdMigrateFrom().toString(), getDomainIdMigrateTo().toString());
			}

			measureTimeStop(timer, strings[24] + arrays.size() + strings[22]);
		}

		super.upgradeJsonRegularObjects(arrays, objectClass, domainId);
	}

	@Override
	protected DleObject upgradeDleObject(final Class<? extends DleObject> objectClass, JsonObject json, final CPUUID domainId) throws Exception {
		TdLog.debug(strings[169], domainId);

		if (!isReplaceDomainInMigration()) {
			return super.upgradeDleObject(objectClass, json, domainId);
		}

		if (getDomainIdMigrateFrom().equals(domainId)) {
			StopWatch timer = measureTimeStart();
			json.replaceValueInObject(getDomainIdMigrateFrom().toString(), getDomainIdMigrateTo().toString());
			measureTimeStop(timer, strings[168]);
		}

		return super.upgradeDleObject(objectClass, json, domainId);
	}

	@Override
	protected void startValidationBatchMode(CPUUID p_DomainUid, final boolean p_CleanUpdateObjectsHandler) {
		if (!isReplaceDomainInMigration()) {
			super.startValidationBatchMode(p_DomainUid, p_CleanUpdateObjectsHandler);
			return;
		}

		TdLog.info(strings[33], p_DomainUid);

		if (getDomainIdMigrateFrom().equals(p_DomainUid)) {
			p_DomainUid = getDomainIdMigrateTo();
		}

		super.startValidationBatchMode(p_DomainUid, p_CleanUpdateObjectsHandler);
	}

	/**
	 * Overload taking the outcome: on failure the target id is removed from the inherited
	 * activeUuids before the inherited no-argument call runs.
	 */
	protected void unsuppressDomainsValidations(boolean operationSucceeded) {
		if (!operationSucceeded) {
			TdLog.info(logger4, strings[51], domainIdMigrateTo);
			activeUuids.remove(domainIdMigrateTo); //If operation failed, remove the target domain from activeUuids
		}

		unsuppressDomainsValidations();
	}

	@Override
	protected void finishValidationBatchMode(final boolean p_ValidationsSucceeded, CPUUID p_DomainUid) {
		if (!isReplaceDomainInMigration()) {
			super.finishValidationBatchMode(p_ValidationsSucceeded, p_DomainUid);
			return;
		}

		TdLog.info(strings[31], p_DomainUid);

		if (getDomainIdMigrateFrom().equals(p_DomainUid)) {
			p_DomainUid = getDomainIdMigrateTo();
		}

		super.finishValidationBatchMode(p_ValidationsSucceeded, p_DomainUid);
	}

	@Override
	protected void updateWorkSession(final WorkSession workSession, final DomainWorkSession domainWorkSession, CPUUID currenctDomainUid) throws Exception {
		TdLog.info(strings[147], currenctDomainUid);

		if (!isReplaceDomainInMigration()) {
			super.updateWorkSession(workSession, domainWorkSession, currenctDomainUid);
			return;
		}

		TdLog.info(strings[148], currenctDomainUid);
		CPUUID sessionDomainId = currenctDomainUid;

		if (getDomainIdMigrateFrom().equals(currenctDomainUid)) {
			sessionDomainId = getDomainIdMigrateTo();
		}

		// Update workSession domains according to domain that is being upgraded
		if (getDomainIdMigrateFrom().equals(workSession.getDomainId())) {
			workSession.setDomainId(sessionDomainId);
		}

		if (workSession.getDomainIds() != null && workSession.getDomainIds().contains(getDomainIdMigrateFrom())) {
			workSession.getDomainIds().clear();
			workSession.getDomainIds().add(sessionDomainId);
		}

		// Update domainSession domains according to domain that is being upgraded
		if (getDomainIdMigrateFrom().equals(domainWorkSession.getDomainId())) {
			domainWorkSession.setDomainId(sessionDomainId);
			domainWorkSession.setDleDomainId(sessionDomainId);
		}

		super.updateWorkSession(workSession, domainWorkSession, sessionDomainId);
	}

	@Override
	protected String getTaskDescription(final String p_DomainName) {
		return strings[61];
	}

	public boolean isReplaceDomainInMigration() {
		return replaceDomainInMigration;
	}

	@Override
	protected UpgradeTaskDetails updateTaskAndTaskDetails(final int taskProgress, final String description, final String statusDescription,
											final TaskNotificationStatus taskState, final UpgradeTaskDetails taskDetails) {
		return taskDetails;
	}

	@Override
	protected UpgradeTaskDetails updateTaskAndTaskDetails(final int taskProgress, final String description,
											final TaskNotificationStatus taskState, final UpgradeTaskDetails taskDetails) {
		return taskDetails;
	}

	/**
	 * Masks the only character of literals shorter than two characters.
	 */
	private static char[] prepareChars(String text) {
		char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x3d;
		}
		return chars;
	}

	/**
	 * Decodes an XOR-masked string literal.
	 */
	private static String decodeChars(char[] chars) {
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 45;
					break;
				case 1:
					key = 34;
					break;
				case 2:
					key = 118;
					break;
				case 3:
					key = 14;
					break;
				default:
					key = 61;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		// Fills the table one entry at a time at class load; the static fields above were already
		// set up in textual order before this block runs.
		String[] table = new String[175];
		table[0] = decodeChars(prepareChars(""));
		table[1] = decodeChars(prepareChars(""));
		table[2] = decodeChars(prepareChars(""));
		table[3] = decodeChars(prepareChars(""));
		table[4] = decodeChars(prepareChars(""));
		table[5] = decodeChars(prepareChars(""));
		table[6] = decodeChars(prepareChars(""));
		table[7] = decodeChars(prepareChars(""));
		table[8] = decodeChars(prepareChars(""));
		table[9] = decodeChars(prepareChars(""));
		table[10] = decodeChars(prepareChars(""));
		table[11] = decodeChars(prepareChars(""));
		table[12] = decodeChars(prepareChars(""));
		table[13] = decodeChars(prepareChars(""));
		table[14] = decodeChars(prepareChars(""));
		table[15] = decodeChars(prepareChars(""));
		table[16] = decodeChars(prepareChars(""));
		table[17] = decodeChars(prepareChars(""));
		table[18] = decodeChars(prepareChars(""));
		table[19] = decodeChars(prepareChars(""));
		table[20] = decodeChars(prepareChars(""));
		table[21] = decodeChars(prepareChars(""));
		table[22] = decodeChars(prepareChars(""));
		table[23] = decodeChars(prepareChars(""));
		table[24] = decodeChars(prepareChars(""));
		table[25] = decodeChars(prepareChars(""));
		table[26] = decodeChars(prepareChars(""));
		table[27] = decodeChars(prepareChars(""));
		table[28] = decodeChars(prepareChars(""));
		table[29] = decodeChars(prepareChars(""));
		table[30] = decodeChars(prepareChars(""));
		table[31] = decodeChars(prepareChars(""));
		table[32] = decodeChars(prepareChars(""));
		table[33] = decodeChars(prepareChars(""));
		table[34] = decodeChars(prepareChars(""));
		table[35] = decodeChars(prepareChars(""));
		table[36] = decodeChars(prepareChars(""));
		table[37] = decodeChars(prepareChars(""));
		table[38] = decodeChars(prepareChars(""));
		table[39] = decodeChars(prepareChars(""));
		table[40] = decodeChars(prepareChars(""));
		table[41] = decodeChars(prepareChars(""));
		table[42] = decodeChars(prepareChars(""));
		table[43] = decodeChars(prepareChars(""));
		table[44] = decodeChars(prepareChars(""));
		table[45] = decodeChars(prepareChars(""));
		table[46] = decodeChars(prepareChars(""));
		table[47] = decodeChars(prepareChars(""));
		table[48] = decodeChars(prepareChars(""));
		table[49] = decodeChars(prepareChars(""));
		table[50] = decodeChars(prepareChars(""));
		table[51] = decodeChars(prepareChars(""));
		table[52] = decodeChars(prepareChars(""));
		table[53] = decodeChars(prepareChars(""));
		table[54] = decodeChars(prepareChars(""));
		table[55] = decodeChars(prepareChars(""));
		table[56] = decodeChars(prepareChars(""));
		table[57] = decodeChars(prepareChars(""));
		table[58] = decodeChars(prepareChars(""));
		table[59] = decodeChars(prepareChars(""));
		table[60] = decodeChars(prepareChars(""));
		table[61] = decodeChars(prepareChars(""));
		table[62] = decodeChars(prepareChars(""));
		table[63] = decodeChars(prepareChars(""));
		table[64] = decodeChars(prepareChars(""));
		table[65] = decodeChars(prepareChars(""));
		table[66] = decodeChars(prepareChars(""));
		table[67] = decodeChars(prepareChars(""));
		table[68] = decodeChars(prepareChars(""));
		table[69] = decodeChars(prepareChars(""));
		table[70] = decodeChars(prepareChars(""));
		table[71] = decodeChars(prepareChars(""));
		table[72] = decodeChars(prepareChars(""));
		table[73] = decodeChars(prepareChars(""));
		table[74] = decodeChars(prepareChars(""));
		table[75] = decodeChars(prepareChars(""));
		table[76] = decodeChars(prepareChars(""));
		table[77] = decodeChars(prepareChars(""));
		table[78] = decodeChars(prepareChars(""));
		table[79] = decodeChars(prepareChars(""));
		table[80] = decodeChars(prepareChars(""));
		table[81] = decodeChars(prepareChars(""));
		table[82] = decodeChars(prepareChars(""));
		table[83] = decodeChars(prepareChars(""));
		table[84] = decodeChars(prepareChars(""));
		table[85] = decodeChars(prepareChars(""));
		table[86] = decodeChars(prepareChars(""));
		table[87] = decodeChars(prepareChars(""));
		table[88] = decodeChars(prepareChars(""));
		table[89] = decodeChars(prepareChars(""));
		table[90] = decodeChars(prepareChars(""));
		table[91] = decodeChars(prepareChars(""));
		table[92] = decodeChars(prepareChars(""));
		table[93] = decodeChars(prepareChars(""));
		table[94] = decodeChars(prepareChars(""));
		table[95] = decodeChars(prepareChars(""));
		table[96] = decodeChars(prepareChars(""));
		table[97] = decodeChars(prepareChars(""));
		table[98] = decodeChars(prepareChars(""));
		table[99] = decodeChars(prepareChars(""));
		table[100] = decodeChars(prepareChars(""));
		table[101] = decodeChars(prepareChars(""));
		table[102] = decodeChars(prepareChars(""));
		table[103] = decodeChars(prepareChars(""));
		table[104] = decodeChars(prepareChars(""));
		table[105] = decodeChars(prepareChars(""));
		table[106] = decodeChars(prepareChars(""));
		table[107] = decodeChars(prepareChars(""));
		table[108] = decodeChars(prepareChars(""));
		table[109] = decodeChars(prepareChars(""));
		table[110] = decodeChars(prepareChars(""));
		table[111] = decodeChars(prepareChars(""));
		table[112] = decodeChars(prepareChars(""));
		table[113] = decodeChars(prepareChars(""));
		table[114] = decodeChars(prepareChars(""));
		table[115] = decodeChars(prepareChars(""));
		table[116] = decodeChars(prepareChars(""));
		table[117] = decodeChars(prepareChars(""));
		table[118] = decodeChars(prepareChars(""));
		table[119] = decodeChars(prepareChars(""));
		table[120] = decodeChars(prepareChars(""));
		table[121] = decodeChars(prepareChars(""));
		table[122] = decodeChars(prepareChars(""));
		table[123] = decodeChars(prepareChars(""));
		table[124] = decodeChars(prepareChars(""));
		table[125] = decodeChars(prepareChars(""));
		table[126] = decodeChars(prepareChars(""));
		table[127] = decodeChars(prepareChars(""));
		table[128] = decodeChars(prepareChars(""));
		table[129] = decodeChars(prepareChars(""));
		table[130] = decodeChars(prepareChars(""));
		table[131] = decodeChars(prepareChars(""));
		table[132] = decodeChars(prepareChars(""));
		table[133] = decodeChars(prepareChars(""));
		table[134] = decodeChars(prepareChars(""));
		table[135] = decodeChars(prepareChars(""));
		table[136] = decodeChars(prepareChars(""));
		table[137] = decodeChars(prepareChars(""));
		table[138] = decodeChars(prepareChars(""));
		table[139] = decodeChars(prepareChars(""));
		table[140] = decodeChars(prepareChars(""));
		table[141] = decodeChars(prepareChars(""));
		table[142] = decodeChars(prepareChars(""));
		table[143] = decodeChars(prepareChars(""));
		table[144] = decodeChars(prepareChars(""));
		table[145] = decodeChars(prepareChars(""));
		table[146] = decodeChars(prepareChars(""));
		table[147] = decodeChars(prepareChars(""));
		table[148] = decodeChars(prepareChars(""));
		table[149] = decodeChars(prepareChars(""));
		table[150] = decodeChars(prepareChars(""));
		table[151] = decodeChars(prepareChars(""));
		table[152] = decodeChars(prepareChars(""));
		table[153] = decodeChars(prepareChars(""));
		table[154] = decodeChars(prepareChars(""));
		table[155] = decodeChars(prepareChars(""));
		table[156] = decodeChars(prepareChars(""));
		table[157] = decodeChars(prepareChars(""));
		table[158] = decodeChars(prepareChars(""));
		table[159] = decodeChars(prepareChars(""));
		table[160] = decodeChars(prepareChars(""));
		table[161] = decodeChars(prepareChars(""));
		table[162] = decodeChars(prepareChars(""));
		table[163] = decodeChars(prepareChars(""));
		table[164] = decodeChars(prepareChars(""));
		table[165] = decodeChars(prepareChars(""));
		table[166] = decodeChars(prepareChars(""));
		table[167] = decodeChars(prepareChars(""));
		table[168] = decodeChars(prepareChars(""));
		table[169] = decodeChars(prepareChars(""));
		table[170] = decodeChars(prepareChars(""));
		table[171] = decodeChars(prepareChars(""));
		table[172] = decodeChars(prepareChars(""));
		table[173] = decodeChars(prepareChars(""));
		table[174] = decodeChars(prepareChars(""));
		// strings is final, so this is its only assignment, made after all 175 entries are set.
		strings = table;
	}
}
