/*
 * Exports one domain's data to files on disk as a Runnable. init copies settings and collaborators
 * from an ExportDomainTaskRequest and picks any custom handler and extenders registered as
 * application beans. run activates an admin session and calls doRun, whose body loads the domain's
 * work sessions, picks first and last session indexes, optionally writes the session list, and
 * then runs a full export of one session and/or delta exports between consecutive sessions. Full
 * and delta exports run on the task executor and block until done, with the current DLE session id
 * saved and restored around them. Transactional entry points hand their work to
 * TransactionRetryAspect, and a custom handler's should* answers decide whether classes,
 * rulebases, sessions and audit logs are written.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.StopWatch;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.annotations.SyncReadOperation;
import com.velrino.management.coresvc.ngm_api.install_policy.InstallStatus;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotificationStatus;
import com.velrino.management.dle.annotations.DleType;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;
import com.velrino.management.dlecommon.ngm_api.BlobObjectBaseInt;
import com.velrino.management.dlecommon.ngm_api.ConnectionMode;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.dlecommon.ngm_api.DomainWorkSession;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.anno.DomainExportHandler;
import com.velrino.management.upgrade.anno.ExportExtender;
import com.velrino.management.upgrade.common.FlagsFileHandler;
import com.velrino.management.upgrade.common.GenerateUpgradeReportTimerTask;
import com.velrino.management.upgrade.common.IpsFlowManager;
import com.velrino.management.upgrade.common.MigrateType;
import com.velrino.management.upgrade.common.MigrateUtils;
import com.velrino.management.upgrade.common.UpgradeFileUtils;
import com.velrino.management.upgrade.common.UpgradeStatsUtils;
import com.velrino.management.upgrade.export.internal.DomainExportHandlerBase;
import com.velrino.management.upgrade.export.internal.ExclusionClasses;
import com.velrino.management.upgrade.export.internal.ExportDomainTaskRequest;
import com.velrino.management.upgrade.export.internal.ExportExtenderBase;
import com.velrino.management.upgrade.export.internal.ExportFileUtils;
import com.velrino.management.upgrade.export.internal.ExportTaskStatus;
import com.velrino.management.upgrade.export.internal.UpgradeExportDiffFiler;
import com.velrino.management.upgrade.export.internal.UpgradeTaskListManager;
import com.velrino.management.upgrade.export.internal.WorkSessionUtils;
import com.velrino.management.upgrade.export.internal.rulebases.RulebaseExport;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.itf.ObjectFilter;
import com.velrino.management.upgrade.objects.GlobalDomainAssignmentExtraDataInput;
import com.velrino.management.upgrade.objects.GlobalDomainAssignmentType;
import com.velrino.management.upgrade.objects.PeerDomainExtraDataInput;
import com.velrino.management.upgrade.objects.UpgradeProcess;
import com.velrino.management.upgrade.objects.UpgradeStatsData;
import com.velrino.management.upgrade.objects.UpgradeStatsInputData;
import com.velrino.objects.Folder;
import com.velrino.objects.FolderMirror;
import com.velrino.objects.audit_logs.AbstractAssignGlobalDomainAuditLog;
import com.velrino.objects.audit_logs.AssignGlobalDomainAuditLog;
import com.velrino.objects.audit_logs.ReassignGlobalDomainAuditLog;
import com.velrino.objects.audit_logs.RemoveGlobalDomainAuditLog;
import com.velrino.objects.rulebase.RulebaseEntity;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.commons.io.FilenameUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AbstractTransactionAspect;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

/**
 * Each instance serves one domain: init overwrites the per-domain fields, but amountPerDomainCache
 * and exportExtenders are only filled, never cleared, so values from an earlier init stay.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ExportDomainTask implements Runnable {
    
    private CPUUID domainId;
    private DomainBase domain;
    private CPUUID fromRevision;
    private CPUUID toRevision;
    // When true, doRun writes a full export of the first selected session before any delta export.
    private boolean fullExport;
    // Only its directory part is used, to derive baseOutputDir when the request gives none.
    private String outputFileName;
    private CPUUID taskId = null;
    private CPUUID taskCompletionId = null;
    // Root for all output; if still empty when doRun starts it is derived from outputFileName, and
    // domain directories and the stats extra data are written under it.
    private String baseOutputDir = "";
    // Gateway for every database, session, task and query call in this class; subclasses reach it
    // directly.
    protected VersionIndependentInterface versionIndependentInterface;
    private ThreadPoolTaskExecutor taskExecutor;
    private ExclusionClasses exclusionClasses;
    private UpgradeTaskListManager upgradeTaskListManager;
    private RulebaseExport rulebaseExport;
    private MigrateUtils migrateUtils;
    private UpgradeExportDiffFiler upgradeExportDiffFiler;
    private WorkSessionUtils workSessionUtils;
    private MigrateExtraDataSvc migrateExtraDataSvc;
    private ApplicationContext applicationContext;
    private String workSessionFileName;
    private IpsFlowManager ipsFlowManager;
    
    private String targetVersion;
    // Maps an exported class to the filter applied while writing it; exportObjects matches the
    // exact class first, then any registered supertype. initFilteredClasses adds the InstallStatus
    // entry during each doRun.
    protected Map<Class, ObjectFilter> objectFilters = new HashMap<Class, ObjectFilter>();
	// Static so that every task instance, including tasks for other domains running at the same
	// time, serializes its updates to the shared all-domains counter.
	private static final Object statsLock = new Object();
	// Set by initCustomExportHandler when a bean's annotation names this domain; while null, every
	// should* check answers true.
	private DomainExportHandlerBase customExportHandler;
	// Extenders whose annotation names this domain id or type; each gets init, beginExportDomain,
	// runForWorkSession for each exported session and endExportDomain.
	private Set<ExportExtenderBase> exportExtenders = new HashSet<ExportExtenderBase>();

    private CPLogger logger = new CPLogger(ExportDomainTask.class);
    // Per-domain statistics, created fresh in init and written as extra data at the end of doRun
    // or in run's failure path.
    private UpgradeStatsData upgradeStats;
    private UpgradeStatsUtils upgradeStatsUtils;
    private GenerateUpgradeReportTimerTask upgradeReportTask;

    // Rows fetched per query in a full class export; -1 until init sets it from a flag or from
    // adaptExportBulkSize.
    private int exportBulkSize = -1;
    // Set by init when a flag file exists; makes askPermission and closePermissionRequest return
    // at once.
    private boolean skipPermissionRequests = false;
    // Base sleep in milliseconds between memory checks; retry n sleeps n times this value.
    private int permissionRetryDelay = 50;

    // default first work session index per domain, used when no from revision is given
    private HashMap<CPUUID, Integer> firstSessionIndexByDomain = new HashMap<CPUUID, Integer>();
    
    // Presets the first session index for two domains; getFirstWorkSessionIndex uses it only when
    // no from revision is given and no matching upgrade session is found.
    public ExportDomainTask() {
         this.firstSessionIndexByDomain.put(ObjectsConstants.Domains.SYSTEM_DOMAIN, 2);
         this.firstSessionIndexByDomain.put(ObjectsConstants.Domains.SMC_USER_DOMAIN, 4);
     }

    // Lets subclasses change the file name exportWorkSessions writes; init sets this field too, so
    // a call made before init is overwritten.
    protected void setWorkSessionFileName(String fileName) {
        this.workSessionFileName = fileName;
    }

    // Lets a subclass supply its handler directly; init's bean scan still runs and fails its
    // assertion if another bean also matches this domain.
    protected void setCustomExportHandler(DomainExportHandlerBase exportHandler)
    {
    	this.customExportHandler = exportHandler;
    }

    // Replaces the extender set with the one passed in, stored as is, so extenders later found by
    // initCustomExportExtenders are added to the caller's set.
    protected void setCustomExportExtenders(Set<ExportExtenderBase> extenders)
    {
    	this.exportExtenders = extenders;
    }

	protected WorkSessionUtils getWorkSessionUtils() {
        return this.workSessionUtils;
    }

	private static final String SPARE_TEXT = unmask(toMaskedChars(""));

	private static final String SPARE_LABEL = unmask(toMaskedChars(""));

	private static final String SPARE_NAME = unmask(toMaskedChars(""));
	
	// Texts for log lines, task progress messages, file-name suffixes, query names and keys,
	// result-map keys and join-point signatures, each built at class load through toMaskedChars
	// and unmask; code refers to them only by index, so entries must not shift.
	private static final String[] messageTexts = new String[] {
	unmask(toMaskedChars("")), /* 0 */
	unmask(toMaskedChars("")), /* 1 */
	unmask(toMaskedChars("")), /* 2 */
	unmask(toMaskedChars("")), /* 3 */
	unmask(toMaskedChars("")), /* 4 */
	unmask(toMaskedChars("")), /* 5 */
	unmask(toMaskedChars("")), /* 6 */
	unmask(toMaskedChars("")), /* 7 */
	unmask(toMaskedChars("")), /* 8 */
	unmask(toMaskedChars("")), /* 9 */
	unmask(toMaskedChars("")), /* 10 */
	unmask(toMaskedChars("")), /* 11 */
	unmask(toMaskedChars("")), /* 12 */
	unmask(toMaskedChars("")), /* 13 */
	unmask(toMaskedChars("")), /* 14 */
	unmask(toMaskedChars("")), /* 15 */
	unmask(toMaskedChars("")), /* 16 */
	unmask(toMaskedChars("")), /* 17 */
	unmask(toMaskedChars("")), /* 18 */
	unmask(toMaskedChars("")), /* 19 */
	unmask(toMaskedChars("")), /* 20 */
	unmask(toMaskedChars("")), /* 21 */
	unmask(toMaskedChars("")), /* 22 */
	unmask(toMaskedChars("")), /* 23 */
	unmask(toMaskedChars("")), /* 24 */
	unmask(toMaskedChars("")), /* 25 */
	unmask(toMaskedChars("")), /* 26 */
	unmask(toMaskedChars("")), /* 27 */
	unmask(toMaskedChars("")), /* 28 */
	unmask(toMaskedChars("")), /* 29 */
	unmask(toMaskedChars("")), /* 30 */
	unmask(toMaskedChars("")), /* 31 */
	unmask(toMaskedChars("")), /* 32 */
	unmask(toMaskedChars("")), /* 33 */
	unmask(toMaskedChars("")), /* 34 */
	unmask(toMaskedChars("")), /* 35 */
	unmask(toMaskedChars("")), /* 36 */
	unmask(toMaskedChars("")), /* 37 */
	unmask(toMaskedChars("")), /* 38 */
	unmask(toMaskedChars("")), /* 39 */
	unmask(toMaskedChars("")), /* 40 */
	unmask(toMaskedChars("")), /* 41 */
	unmask(toMaskedChars("")), /* 42 */
	unmask(toMaskedChars("")), /* 43 */
	unmask(toMaskedChars("")), /* 44 */
	unmask(toMaskedChars("")), /* 45 */
	unmask(toMaskedChars("")), /* 46 */
	unmask(toMaskedChars("")), /* 47 */
	unmask(toMaskedChars("")), /* 48 */
	unmask(toMaskedChars("")), /* 49 */
	unmask(toMaskedChars("")), /* 50 */
	unmask(toMaskedChars("")), /* 51 */
	unmask(toMaskedChars("")), /* 52 */
	unmask(toMaskedChars("")), /* 53 */
	unmask(toMaskedChars("")), /* 54 */
	unmask(toMaskedChars("")), /* 55 */
	unmask(toMaskedChars("")), /* 56 */
	unmask(toMaskedChars("")), /* 57 */
	unmask(toMaskedChars("")), /* 58 */
	unmask(toMaskedChars("")), /* 59 */
	unmask(toMaskedChars("")), /* 60 */
	unmask(toMaskedChars("")), /* 61 */
	unmask(toMaskedChars("")), /* 62 */
	unmask(toMaskedChars("")), /* 63 */
	unmask(toMaskedChars("")), /* 64 */
	unmask(toMaskedChars("")), /* 65 */
	unmask(toMaskedChars("")), /* 66 */
	unmask(toMaskedChars("")), /* 67 */
	unmask(toMaskedChars("")), /* 68 */
	unmask(toMaskedChars("")), /* 69 */
	unmask(toMaskedChars("")), /* 70 */
	unmask(toMaskedChars("")), /* 71 */
	unmask(toMaskedChars("")), /* 72 */
	unmask(toMaskedChars("")), /* 73 */
	unmask(toMaskedChars("")), /* 74 */
	unmask(toMaskedChars("")), /* 75 */
	unmask(toMaskedChars("")), /* 76 */
	unmask(toMaskedChars("")), /* 77 */
	unmask(toMaskedChars("")), /* 78 */
	unmask(toMaskedChars("")), /* 79 */
	unmask(toMaskedChars("")), /* 80 */
	unmask(toMaskedChars("")), /* 81 */
	unmask(toMaskedChars("")), /* 82 */
	unmask(toMaskedChars("")), /* 83 */
	unmask(toMaskedChars("")), /* 84 */
	unmask(toMaskedChars("")), /* 85 */
	unmask(toMaskedChars("")), /* 86 */
	unmask(toMaskedChars("")), /* 87 */
	unmask(toMaskedChars("")), /* 88 */
	unmask(toMaskedChars("")), /* 89 */
	unmask(toMaskedChars("")), /* 90 */
	unmask(toMaskedChars("")), /* 91 */
	unmask(toMaskedChars("")), /* 92 */
	unmask(toMaskedChars("")), /* 93 */
	unmask(toMaskedChars("")), /* 94 */
	unmask(toMaskedChars("")), /* 95 */
	unmask(toMaskedChars("")), /* 96 */
	unmask(toMaskedChars("")), /* 97 */
	unmask(toMaskedChars("")), /* 98 */
	unmask(toMaskedChars("")), /* 99 */
	unmask(toMaskedChars("")), /* 100 */
	unmask(toMaskedChars("")), /* 101 */
	unmask(toMaskedChars("")), /* 102 */
	unmask(toMaskedChars("")), /* 103 */
	unmask(toMaskedChars("")), /* 104 */
	unmask(toMaskedChars("")), /* 105 */
	unmask(toMaskedChars("")), /* 106 */
	unmask(toMaskedChars("")), /* 107 */
	unmask(toMaskedChars("")), /* 108 */
	unmask(toMaskedChars("")), /* 109 */
	unmask(toMaskedChars("")), /* 110 */
	unmask(toMaskedChars("")), /* 111 */
	unmask(toMaskedChars("")), /* 112 */
	unmask(toMaskedChars("")), /* 113 */
	unmask(toMaskedChars("")), /* 114 */
	unmask(toMaskedChars("")), /* 115 */
	unmask(toMaskedChars("")), /* 116 */
	unmask(toMaskedChars("")), /* 117 */
	unmask(toMaskedChars("")), /* 118 */
	unmask(toMaskedChars("")), /* 119 */
	unmask(toMaskedChars("")), /* 120 */
	unmask(toMaskedChars("")), /* 121 */
	unmask(toMaskedChars("")), /* 122 */
	unmask(toMaskedChars("")), /* 123 */
	unmask(toMaskedChars("")), /* 124 */
	unmask(toMaskedChars("")), /* 125 */
	unmask(toMaskedChars("")), /* 126 */
	unmask(toMaskedChars("")), /* 127 */
	unmask(toMaskedChars("")), /* 128 */
	unmask(toMaskedChars("")), /* 129 */
	unmask(toMaskedChars("")), /* 130 */
	unmask(toMaskedChars("")), /* 131 */
	unmask(toMaskedChars("")), /* 132 */
	unmask(toMaskedChars("")), /* 133 */
	unmask(toMaskedChars("")), /* 134 */
	unmask(toMaskedChars("")), /* 135 */
	unmask(toMaskedChars("")), /* 136 */
	unmask(toMaskedChars("")), /* 137 */
	unmask(toMaskedChars("")), /* 138 */
	unmask(toMaskedChars("")), /* 139 */
	unmask(toMaskedChars("")), /* 140 */
	unmask(toMaskedChars("")), /* 141 */
	unmask(toMaskedChars("")), /* 142 */
	unmask(toMaskedChars("")), /* 143 */
	unmask(toMaskedChars("")), /* 144 */
	unmask(toMaskedChars("")), /* 145 */
	unmask(toMaskedChars("")), /* 146 */
	unmask(toMaskedChars("")), /* 147 */
	unmask(toMaskedChars("")), /* 148 */
	unmask(toMaskedChars("")), /* 149 */
	unmask(toMaskedChars("")), /* 150 */
	unmask(toMaskedChars("")), /* 151 */
	unmask(toMaskedChars("")), /* 152 */
	unmask(toMaskedChars("")), /* 153 */
	unmask(toMaskedChars("")), /* 154 */
	unmask(toMaskedChars("")), /* 155 */
	unmask(toMaskedChars("")), /* 156 */
	unmask(toMaskedChars("")), /* 157 */
	unmask(toMaskedChars("")), /* 158 */
	unmask(toMaskedChars("")), /* 159 */
	unmask(toMaskedChars("")), /* 160 */
	unmask(toMaskedChars("")), /* 161 */
	unmask(toMaskedChars("")), /* 162 */
	unmask(toMaskedChars("")), /* 163 */
    };

	static {
		// Must stay after the messageTexts initializer: static initializers run in text order and
		// preClinitJoinPoints reads that array, so moving this block earlier would make it read
		// null.
		preClinitJoinPoints();
	}
    
    // Subclass hook; when it answers false doRun skips runMigrateTool.
    protected boolean shouldRunMigrateTools() {

    	return true;
    }

    // Answers true only when both indexes are equal; sessionSize plays no part. doRun passes
    // lastIndex and firstIndex, and a true answer there makes it skip the delta phase.
    private boolean shouldPerformDeltaExport(int fromIndex, int toIndex, int sessionSize) {
    	if (toIndex == fromIndex) {
    		return true;	
    	}
    	return false;
    }

	// Kept so exportIpsHybridTask can hand the same request to a second task.
	private ExportDomainTaskRequest request;  	
    // Must be called before run: copies request values into fields, builds a RulebaseExport for
    // this domain, reads flag overrides, then scans beans for a custom handler and extenders.
    // Returns this so the result can go straight to an executor. The request's domain must be
    // non-null, since its id is read at once.
    public Runnable init(ExportDomainTaskRequest request) {
    	this.request = request;
    	domain = request.getDomain();
        domainId = domain.getObjId();
        fromRevision = request.getFromRevision();
        toRevision = request.getToRevision();
        fullExport = request.isFullExport();
        outputFileName = request.getOutputFileName();
        baseOutputDir = request.getBaseOutputDir();
        versionIndependentInterface = request.getVersionIndependentInterface();
        taskExecutor = request.getTaskExecutor();
        exclusionClasses = request.getExclusionClasses();
        upgradeTaskListManager = request.getUpgradeTaskListManager();
        upgradeExportDiffFiler = request.getUpgradeExportDiffFiler();
        migrateUtils = request.getMigrateUtils();
        taskId = request.getTaskId();
        taskCompletionId = request.getTaskCompletionId(); 
    	rulebaseExport = new RulebaseExport(versionIndependentInterface, domainId);
        candidateClasses = request.getCandidateClasses();
        migrateExtraDataSvc = request.getMigrateExtraDataSvc();
        applicationContext = request.getApplicationContext();
        workSessionUtils=request.getWorkSessionUtils();
        migrateArgs =  request.getMigrateArgs();
        lastRevision =  request.isLastRevision();
		targetVersion = request.getTargetVersion();
		doNotArchive = request.isDoNotArchive();
		suppressTask = request.isSuppressTask();

		// upgradeStatsUtils may be null; later stats steps check it and its all-domains object
		// before writing.
		this.upgradeStatsUtils = request.getUpgradeStatsUtils();
        upgradeStats = new UpgradeStatsData();
        upgradeReportTask = request.getGenerateUpgradeReportTimerTask();
        this.ipsFlowManager = request.getIpsFlowManager();
        // The session file name is WorkSession's canonical name plus a fixed suffix;
        // setWorkSessionFileName can replace it after init.
        this.workSessionFileName = WorkSession.class.getCanonicalName() + messageTexts[68];
        // bulk size and permission request settings can be overridden by flags
        exportBulkSize = FlagsFileHandler.getFlagValueAsInt(messageTexts[69], adaptExportBulkSize() );
        skipPermissionRequests = FlagsFileHandler.exists(messageTexts[67]);
        permissionRetryDelay = FlagsFileHandler.getFlagValueAsInt(messageTexts[70], 50 );
        // The handler and extender scans read domainId and domain, so they must follow the field
        // copies above.
        initCustomExportHandler();
		initCustomExportExtenders();
        return this;
    }
	
	// Scans all DomainExportHandlerBase beans; a bean matches when any id in its
	// DomainExportHandler annotation parses to this domain's id. At most one match is allowed, and
	// the domain must be a data domain.
	private void initCustomExportHandler() {
		Map<String,DomainExportHandlerBase> mapClasses = applicationContext.getBeansOfType(DomainExportHandlerBase.class);
		for (Map.Entry<String,DomainExportHandlerBase> entry: mapClasses.entrySet()) {
			DomainExportHandlerBase mapper = entry.getValue();
			DomainExportHandler annotation = mapper.getClass().getAnnotation(DomainExportHandler.class);
			// A handler bean without the annotation fails this assertion instead of being skipped.
			CpAssert.cpassert(annotation!=null, messageTexts[34], mapper.getClass().getCanonicalName());
			for (String relevantId : annotation.relevantDomainIds()) {
				if (CPUUID.fromString(relevantId).equals(this.domainId)) { // is relevant
					// A second matching bean, or the same bean listing this id twice, fails here
					// with both class names.
					if (customExportHandler != null) {
						CpAssert.fail(messageTexts[33], customExportHandler.getClass().getCanonicalName(), mapper.getClass().getCanonicalName(), domainId);
					}
					// The match is accepted only for a domain of type DATADOMAIN and an id other
					// than the excluded data-domain constant.
					CpAssert.cpassert(domain.getDomainType().equals(DomainType.DATADOMAIN) && !relevantId.equals(ObjectsConstants.Domains.CHECK_POINT_DATA_DOMAIN),
							messageTexts[35], mapper.getClass().getCanonicalName(), relevantId);
					customExportHandler = mapper;
				}
			}
		}
	}
	
	// Collects every ExportExtenderBase bean whose ExportExtender annotation lists this domain id
	// or this domain's type; a bean matching both ways is added twice to a set, so it appears
	// once.
	private void initCustomExportExtenders() {
		Map<String,ExportExtenderBase> mapClasses = applicationContext.getBeansOfType(ExportExtenderBase.class);
		for (Map.Entry<String,ExportExtenderBase> entry: mapClasses.entrySet()) {
			ExportExtenderBase mapper = entry.getValue();
			ExportExtender annotation = mapper.getClass().getAnnotation(ExportExtender.class);
			// A bean lacking the annotation fails this assertion.
			CpAssert.cpassert(annotation!=null, messageTexts[110], mapper.getClass().getCanonicalName());
			for (String relevantDomainId : annotation.relevantDomainIds()) {
				if (CPUUID.fromString(relevantDomainId).equals(this.domainId)) {
					exportExtenders.add(mapper);
				}
			}
			for (DomainType relevantType : annotation.relevantDomainTypes()) {
				if (relevantType.equals(this.domain.getDomainType())) {
					exportExtenders.add(mapper);
				}
			}
		}
	}
	
    // Classes offered for full export; filled by init from the request and narrowed further in
    // exportDomainData.
    private Set<Class<?>> candidateClasses = new HashSet<Class<?>>();
    private String migrateArgs;
    // When true, exportDomainData logs in without a session id for domains other than IPS, and
    // getAllWorkSessions passes it on for those domains.
    private boolean lastRevision;
    private boolean doNotArchive;
    private boolean suppressTask;

    public CPUUID getTaskId() {
        return taskId;
    }
    public CPUUID getDomainId() {
        return domainId;
    }

	// Entry for the main export flow: builds a join point for doRunPart and hands a closure
	// holding this and that join point to TransactionRetryAspect.aroundOperation. The body that
	// uses doRunPart is doRun_aroundBody0.
	@Transactional
	@SyncReadOperation
	private void doRun() throws Exception {
		JoinPoint joinPoint = Factory.makeJP(doRunPart, this, this);
		TransactionRetryAspect retryAspect = TransactionRetryAspect.aspectOf();
		Object[] closureArgs = new Object[2];
		closureArgs[0] = this;
		closureArgs[1] = joinPoint;
		retryAspect.aroundOperation(((AroundClosure) new ExportDomainTask$AjcClosure1(closureArgs)).linkClosureAndJoinPoint(69648));
	}

	// Called once per doRun after the session list is final, so the InstallStatus filter sees the
	// same sessions that are exported; a later call replaces the earlier filter.
	private void initFilteredClasses(List<WorkSession> allSessions) {
		objectFilters.put(InstallStatus.class, new InstallStatusObjectFilter(allSessions, versionIndependentInterface, domainId));
	}

	// Runs the whole export and reports the result. An Exception is reported and does not escape,
	// but an Error, or a failure while reporting, is rethrown after the admin session is closed.
	// Each of the three exits deactivates the admin session and writes a closing log line.
	@Override
	public void run() {
		// Stays empty if activateAdminSession throws, which makes the exits call the no-argument
		// deactivate instead of the id form.
		String adminSessionId = "";
		// Labelled block: a handled failure breaks out of it to the tail below, while success
		// returns from inside it, so each path runs its own session cleanup.
		failureHandled: {
			try {
				try {
					adminSessionId = versionIndependentInterface.activateAdminSession();
					TdLog.info(messageTexts[153], domainId, fromRevision != null ? fromRevision : messageTexts[141],
							toRevision != null ? toRevision : messageTexts[130], fullExport ? messageTexts[154] : messageTexts[148]);
					doRun();
					finishTask();
				} catch (Exception e) {
					TdLog.error(logger, e, messageTexts[136], new Object[]{domainId, e.getMessage()});
					e.printStackTrace();
					if (upgradeStatsUtils != null && upgradeStatsUtils.getUpgradeStatsAllDomains() != null) {
						upgradeStats.endStopWatch(UpgradeProcess.EXPORT);
						upgradeStats.setStatus(messageTexts[159]);
						upgradeStats.setExportSucceeded(false);
						upgradeStats.setDescription(e.getMessage());
					}
					// Reports FAILED to the task and, when stats are active, writes the failed
					// stats as extra data under baseOutputDir.
					try {
						versionIndependentInterface.updateTask(taskId, TaskNotificationStatus.FAILED, 100, messageTexts[134] + e.getMessage());
						if (upgradeStatsUtils != null && upgradeStatsUtils.getUpgradeStatsAllDomains() != null) {
							migrateExtraDataSvc.exportExtraData(baseOutputDir, domainId, messageTexts[149], new UpgradeStatsInputData(upgradeStats));
						}
					} catch (Throwable updateError) {
						// If reporting itself throws, the failure is still recorded in the task
						// list before the reporting error is rethrown to the outer catch.
						try {
							upgradeTaskListManager.addTask(taskCompletionId, Thread.currentThread().getId(), ExportTaskStatus.FAILURE,
									domainId, e.getMessage(), versionIndependentInterface);
						} catch (NoSuchMethodError missingMethod) {
							TdLog.error(logger, messageTexts[131]);
						} catch (Exception addTaskError) {
							TdLog.error(logger, messageTexts[151], addTaskError);
						}
						throw updateError;
					}
					// Normal failure path: records the failure in the task list; NoSuchMethodError
					// is caught on its own because, as an Error, it would not match the Exception
					// clause.
					try {
						upgradeTaskListManager.addTask(taskCompletionId, Thread.currentThread().getId(), ExportTaskStatus.FAILURE,
								domainId, e.getMessage(), versionIndependentInterface);
					} catch (NoSuchMethodError missingMethod) {
						TdLog.error(logger, messageTexts[156]);
					} catch (Exception addTaskError) {
						TdLog.error(logger, messageTexts[163], addTaskError);
					}
					// Leaves the labelled block so the tail after it closes the admin session; run
					// then returns normally.
					break failureHandled;
				}
			} catch (Throwable t) {
				if (adminSessionId != null && !adminSessionId.isEmpty()) {
					TdLog.info(messageTexts[145], adminSessionId);
					versionIndependentInterface.deactivateAdminSession(adminSessionId);
				} else {
					TdLog.info(messageTexts[138]);
					versionIndependentInterface.deactivateAdminSession();
				}
				TdLog.info(messageTexts[143], domainId, fromRevision != null ? fromRevision : messageTexts[146],
						toRevision != null ? toRevision : messageTexts[144], fullExport ? messageTexts[147] : messageTexts[162]);
				throw t;
			}
			// Success path: close the admin session by id when activation returned one, else
			// through the no-argument call.
			if (adminSessionId != null && !adminSessionId.isEmpty()) {
				TdLog.info(messageTexts[150], adminSessionId);
				versionIndependentInterface.deactivateAdminSession(adminSessionId);
			} else {
				TdLog.info(messageTexts[155]);
				versionIndependentInterface.deactivateAdminSession();
			}
			TdLog.info(messageTexts[152], domainId, fromRevision != null ? fromRevision : messageTexts[132],
					toRevision != null ? toRevision : messageTexts[133], fullExport ? messageTexts[135] : messageTexts[157]);
			return;
		}
		if (adminSessionId != null && !adminSessionId.isEmpty()) {
			TdLog.info(messageTexts[160], adminSessionId);
			versionIndependentInterface.deactivateAdminSession(adminSessionId);
		} else {
			TdLog.info(messageTexts[137]);
			versionIndependentInterface.deactivateAdminSession();
		}
		TdLog.info(messageTexts[139], domainId, fromRevision != null ? fromRevision : messageTexts[140],
				toRevision != null ? toRevision : messageTexts[158], fullExport ? messageTexts[161] : messageTexts[142]);
	}

    // Writes the changes between two consecutive sessions into a directory named after toSession:
    // objects added or changed per the diff, the rulebase diff, extra data, the audit log of
    // toSession and extender output. It logs in read-only at toSession, and on every exit logs out
    // if login succeeded and puts back the DLE session id current before.
    final void exportDeltaData(
    		String outputDirName, 
			WorkSession fromSession,
			WorkSession toSession,
			CPUUID domainUid) throws ObjectNotFoundException, IOException {
        
    	StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		
		TdLog.info(messageTexts[72],
				   domainUid, fromSession.getObjId(), toSession.getObjId());
					
		// Stays empty when a custom handler turns class export off, so no objects are fetched
		// below.
		Set<CPUUID> changed = new HashSet<CPUUID>();
		if (shouldExportClasses()) {
			List filers = new ArrayList();
			filers.add(upgradeExportDiffFiler);
			// Diffs toSession against fromSession with upgradeExportDiffFiler as the only filer;
			// deleted objects are only counted in the log, not written.
			VersionIndependentInterface.DiffOutput diffOutput = versionIndependentInterface.diff(toSession, fromSession, filers, domainUid);
			changed = diffOutput.getAddedObjects();
			changed.addAll(diffOutput.getChangedObjects());
			TdLog.info(messageTexts[75],
					domainUid, fromSession.getObjId(), toSession.getObjId(),
					diffOutput.getAddedObjects().size(),
					diffOutput.getChangedObjects().size(),
					diffOutput.getDeletedObjects().size());
		}
		
//		Directory for this session of this domain
		 String outputFilePrefix =  outputDirName + File.separator + toSession.getObjId();
		
		 UpgradeFileUtils.createDirectoryIfDoesNotExist(outputFilePrefix);
		
		// The rulebase diff is taken before the login below, while the earlier session id is still
		// current.
		VersionIndependentInterface.RulebaseDiffOutput rulebaseDiff = null;
		if (shouldExportRulebases()) {
			rulebaseDiff = versionIndependentInterface.diffRulebase(toSession, fromSession, domainUid);
		}
		boolean changedAdminSession = false;
		// Saved so the DLE session id can be put back on both exit paths.
		String previousSessionId = versionIndependentInterface.getSessionId();
		try {
			versionIndependentInterface.loginAsSystemAdminWithSession(toSession.getObjId(), domainUid, ConnectionMode.READ_ONLY);
			// Set only after login returns, so a failed login does not trigger logout.
			changedAdminSession = true;
			
//			Per session external output directory
			PeerDomainExtraDataInput extraDataInput = new PeerDomainExtraDataInput(toSession.getObjId(), domainUid, false);
			migrateExtraDataSvc.exportExtraData(outputDirName + File.separator + toSession.getObjId().toString(), domainUid, messageTexts[71], extraDataInput);
			if (shouldExportClasses()) {
				// Objects are fetched in groups of 500 ids; for example 1234 changed ids give
				// queries of 500, 500 and 234.
				for (List<CPUUID> subOfChanged : Lists.partition(new ArrayList<CPUUID>(changed), 500)) {
					for (DleObject dleObject : versionIndependentInterface.getObjectsNoValidate(subOfChanged)) {
						// Rulebase entities are left out of the per-class files; rulebases go
						// through handleDeltaRulebases below.
						if (RulebaseEntity.class.isAssignableFrom(dleObject.getClass())) {
							continue;
						}
						// One writer per object, whose file name is the object's class name plus a
						// fixed suffix in the session directory, so objects of one class share a
						// file name.
						ExportFileUtils exportFileUtils = new ExportFileUtils(dleObject.getClass().getCanonicalName() + messageTexts[63], outputFilePrefix).init();
						exportFileUtils.writeExportObjects(dleObject);
					}
				}
			}
			
			if (shouldExportRulebases()) {
				rulebaseExport.handleDeltaRulebases(rulebaseDiff, outputFilePrefix);
			}

			// Audit logs run in their own transaction through exportAuditLog, while the read-only
			// login at toSession is still active.
			exportAuditLog(toSession.getObjId(), outputFilePrefix);
			
			for (ExportExtenderBase entry : exportExtenders) {
			   entry.runForWorkSession(toSession.getObjId());
			}
		} catch (Throwable e) {
			if (changedAdminSession) {
				versionIndependentInterface.logout();
			}
			versionIndependentInterface.setCurrentDleSessionId(previousSessionId);
			stopWatch.stop();
			TdLog.info(messageTexts[74],
					   domainUid, fromSession.getObjId(), toSession.getObjId(), stopWatch);
			throw e;
		}
		if (changedAdminSession) {
			versionIndependentInterface.logout();
		}
		versionIndependentInterface.setCurrentDleSessionId(previousSessionId);
		stopWatch.stop();
		TdLog.info(messageTexts[73],
				   domainUid, fromSession.getObjId(), toSession.getObjId(), stopWatch);
    }

	// Builds a fresh request holding only output and helper settings, with baseOutputDir set to
	// this domain's directory, and passes it to the custom handler and each extender; revisions
	// and task ids are not set on it.
	private void initExportHandlerAndExtenders(String outputDirName) {
		ExportDomainTaskRequest request = new ExportDomainTaskRequest();
		request.setDomain(domain)
			.setOutputFileName(outputFileName)
			.setBaseOutputDir(outputDirName)
			.setExclusionClasses(exclusionClasses)
			.setCandidateClasses(candidateClasses)
			.setUpgradeTaskListManager(upgradeTaskListManager)
			.setMigrateExtraDataSvc(migrateExtraDataSvc)
			.setWorkSessionUtils(workSessionUtils)
			.setTaskExecutor(taskExecutor)
			.setMigrateUtils(migrateUtils)
			.setVersionIndependentInterface(versionIndependentInterface);
		
		if (customExportHandler != null) {
			customExportHandler.init(request);
		}
		
		for (ExportExtenderBase entry : exportExtenders) {
		   entry.init(request);
		}
	}

	// Transactional entry for the audit-log export of one session; passes this, sessionUid,
	// outputFilePrefix and a join point to TransactionRetryAspect. The body that uses
	// exportAuditLogPart is exportAuditLog_aroundBody2.
	@Transactional
	@SyncReadOperation
	private void exportAuditLog(CPUUID sessionUid, String outputFilePrefix) throws IOException {
		JoinPoint joinPoint = Factory.makeJP(exportAuditLogPart, this, this, sessionUid, outputFilePrefix);
		TransactionRetryAspect retryAspect = TransactionRetryAspect.aspectOf();
		Object[] closureArgs = new Object[4];
		closureArgs[0] = this;
		closureArgs[1] = sessionUid;
		closureArgs[2] = outputFilePrefix;
		closureArgs[3] = joinPoint;
		retryAspect.aroundOperation(((AroundClosure) new ExportDomainTask$AjcClosure3(closureArgs)).linkClosureAndJoinPoint(69648));
	}

    // Maps an audit log's concrete type to its assignment kind; a log of none of the three types
    // gives NONE, which the caller treats as not an assignment.
    private GlobalDomainAssignmentType getGlobalDomainAssignmentType(AbstractConfigChangeAuditLog auditLog) {
    	if (auditLog instanceof AssignGlobalDomainAuditLog) {
        	return GlobalDomainAssignmentType.ASSIGN;
        } else if (auditLog instanceof ReassignGlobalDomainAuditLog) {
        	return GlobalDomainAssignmentType.REASSIGN;
        } else if (auditLog instanceof RemoveGlobalDomainAuditLog) {
        	return GlobalDomainAssignmentType.REMOVE;
        } else {
        	return GlobalDomainAssignmentType.NONE;
        }
    }
    
    // Logs without a displayed class name are kept; only logs naming a class are checked against
    // the delta-export exclusions.
    private boolean checkForRelevantAudit(AbstractConfigChangeAuditLog auditLog) {
//    	getDisplayedObjClassName() isn't always set
    	if (auditLog.getDisplayedObjClassName() != null && !auditLog.getDisplayedObjClassName().isEmpty()) {
    		return this.exclusionClasses.isRelevantForDeltaExport(auditLog.getDisplayedObjClassName());
    	}
    	return true;
    }
   
 
    // Writes a full snapshot of one session: rulebases, several sets of extra data (some under the
    // session directory, some under baseOutputDir), each exportable class and extender output. It
    // logs in read-only first and logs out on both exits once login succeeded; putting back the
    // previous DLE session id is left to doFullExport.
    final void exportDomainData(
    		String outputDirName, 
			CPUUID sessionUid,
			CPUUID domainUid) throws IOException, ObjectNotFoundException,
	IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		
		boolean changedAdminSession = false;
		try {
			// Login choice: with lastRevision, any domain but IPS logs in with no session id; the
			// LOG domain also uses none; every other case uses sessionUid, so IPS with
			// lastRevision still uses sessionUid.
			if (!domainUid.equals(ObjectsConstants.Domains.IPS_DOMAIN) && lastRevision) {
				TdLog.info(messageTexts[53]);
				versionIndependentInterface.loginAsSystemAdminWithSession(null, domainUid, ConnectionMode.READ_ONLY);
			} else if(domainUid.equals(ObjectsConstants.Domains.LOG_DOMAIN)){
				TdLog.info(messageTexts[47]);
				versionIndependentInterface.loginAsSystemAdminWithSession(null, domainUid, ConnectionMode.READ_ONLY);
			} else {
				TdLog.info(messageTexts[51], sessionUid, domainUid);
				versionIndependentInterface.loginAsSystemAdminWithSession(sessionUid, domainUid, ConnectionMode.READ_ONLY);
			}
			// Set after login so a login failure skips logout.
			changedAdminSession = true;
			if (shouldExportRulebases()) {
				rulebaseExport.handleRulebases(candidateClasses, outputDirName + File.separator + sessionUid, upgradeStats);
			}

			PeerDomainExtraDataInput extraDataInput = new PeerDomainExtraDataInput(sessionUid, domainUid, lastRevision);
			migrateExtraDataSvc.exportExtraData(outputDirName + File.separator + sessionUid, domainUid, messageTexts[39], extraDataInput);
			// A fixed ASSIGN record to the global domain for this session and domain is written
			// next to the peer-domain data.
			GlobalDomainAssignmentExtraDataInput globalDomainAssignmentExtraData = new GlobalDomainAssignmentExtraDataInput(true, GlobalDomainAssignmentType.ASSIGN, null, ObjectsConstants.Domains.GLOBAL_DOMAIN, sessionUid, domainUid);
			migrateExtraDataSvc.exportExtraData(outputDirName + File.separator + sessionUid, domainUid, messageTexts[44], globalDomainAssignmentExtraData);
			
			// Run export of additional data
			TdLog.info(messageTexts[54], domainUid, baseOutputDir);
			migrateExtraDataSvc.exportExtraData(outputDirName + File.separator + sessionUid, domainUid, messageTexts[55], null);
			migrateExtraDataSvc.exportExtraData(baseOutputDir, domainUid, messageTexts[56], null);
			migrateExtraDataSvc.exportExtraData(baseOutputDir, domainUid, messageTexts[40], null);
			migrateExtraDataSvc.exportExtraData(baseOutputDir, domainUid, messageTexts[59], null);
			migrateExtraDataSvc.exportExtraData(baseOutputDir, domainUid, messageTexts[57], null);
			migrateExtraDataSvc.exportExtraData(baseOutputDir, domainUid, messageTexts[58], null);
			migrateExtraDataSvc.exportExtraData(baseOutputDir, domainUid, messageTexts[43], null);
			migrateExtraDataSvc.exportExtraData(baseOutputDir, domainUid, messageTexts[48], null);
			migrateExtraDataSvc.exportExtraData(outputDirName + File.separator + sessionUid, domainUid, messageTexts[37], null);
			migrateExtraDataSvc.exportExtraData(baseOutputDir, domainUid, messageTexts[52], null);
			// Picks which candidate classes get their own full export: kept classes go into
			// levelTwoObjects and their abstract single-table parents into levelOneObjects.
			if (shouldExportClasses()) {
				Map<Class<?>, Class<?>> levelOneObjects = new HashMap<Class<?>, Class<?>>();
				Set<Class<?>> levelTwoObjects = new HashSet<Class<?>>();
				for (Class currentClass : candidateClasses) {
					DleType dleType = (DleType) currentClass.getAnnotation(DleType.class);
					
					// Classes without DleType, or not stored in the database, are skipped.
					if ((dleType == null) || (!dleType.storedInDataBase())) {
						TdLog.info(messageTexts[36], currentClass.getCanonicalName());
						continue;
					}
					
					if (!exclusionClasses.isRelevantForFullExport(currentClass.getCanonicalName())) {
						TdLog.info(messageTexts[50], currentClass.getName());
						continue;
					}
					
					TdLog.info(messageTexts[45], currentClass.getName());
					levelTwoObjects.add(currentClass);
					// With no Inheritance annotation or with SINGLE_TABLE, an abstract superclass
					// is recorded so it can be dropped from the export set below.
					Inheritance inheritance = (Inheritance) currentClass.getAnnotation(Inheritance.class);
					if ((inheritance == null)
							|| (inheritance.strategy().equals(InheritanceType.SINGLE_TABLE))) {
						Class<?> parent = currentClass.getSuperclass();
						if ((parent != null)
								&& (Modifier.isAbstract(parent.getModifiers()))) {
							TdLog.info(messageTexts[38], parent.getName());
							levelOneObjects.put(parent, currentClass);
						}
					}
				}
	
				// Exported classes are the kept candidates minus any recorded parent. Example:
				// candidates abstract A and B extends A with single-table mapping both pass the
				// checks, A is recorded as B's parent, so only B is exported.
				Set<Class<?>> objectsToExport = new HashSet<Class<?>>();
				objectsToExport.addAll(levelTwoObjects);
				objectsToExport.removeAll(levelOneObjects.keySet());
	
				for (Class<?> classToExport : objectsToExport) {
					if (ObjectsConstants.Domains.LOG_DOMAIN.equals(domainUid) && Folder.class.equals(classToExport)) {// Folder of the log domain is exported separately below
						continue;
					}
					TdLog.info(messageTexts[46], classToExport.getName(), domainUid);
					performFullExportOfClass(classToExport, outputDirName, sessionUid, domainUid);
				}
	
				if (ObjectsConstants.Domains.LOG_DOMAIN.equals(domainUid)){
					TdLog.info(messageTexts[49], Folder.class.getName(), domainUid);
					performFullExportOfClass(Folder.class, outputDirName, sessionUid, domainUid);
				}
			}

			// When class export is off but session export is on, Folder and FolderMirror are still
			// exported on their own.
			if (shouldExportSessions() && !shouldExportClasses()){
				performFullExportOfClass(Folder.class, outputDirName, sessionUid, domainUid);
				performFullExportOfClass(FolderMirror.class, outputDirName, sessionUid, domainUid);
				
			}
			
			for (ExportExtenderBase entry : exportExtenders) {
			   entry.runForWorkSession(sessionUid);
			}
		} catch (Throwable e) {
			if (changedAdminSession) {
				TdLog.info(messageTexts[41], sessionUid, domainUid);
				versionIndependentInterface.logout();
			}
			throw e;
		}
		if (changedAdminSession) {
			TdLog.info(messageTexts[42], sessionUid, domainUid);
			versionIndependentInterface.logout();
		}
	}
    
    // These four checks defer to the custom handler when one is set and otherwise answer true;
    // shouldExportRulebases is protected so subclasses can override it.
    private boolean shouldExportSessions() {
    	if(customExportHandler != null) {
    		return customExportHandler.shouldExportSessions();
    	}
    	return true;
	}
    
    private boolean shouldExportClasses() {
    	if(customExportHandler != null) {
    		return customExportHandler.shouldExportClasses();
    	}
    	return true;
	}
    
    protected boolean shouldExportRulebases() {
    	if(customExportHandler != null) {
    		return customExportHandler.shouldExportRulebases();
    	}
    	return true;
	}

    private boolean shouldExportAuditLogs() {
    	if(customExportHandler != null) {
    		return customExportHandler.shouldExportAuditLogs();
    	}
    	return true;
	}
    
    // Exports every row of one DleObject class for the domain in bulks, using the per-domain row
    // count to decide how many bulks run. Blob-only classes ask for memory permission before each
    // bulk and release it after. Example: 40000 rows with bulk 15000 give offsets 0, 15000 and
    // 30000, and the last bulk reports 10000 to the permission calls. A count of 0 still runs one
    // query with bulk size 0, then the loop stops.
    private <T> void performFullExportOfClass(Class<?> classToExport, String outputDir, CPUUID sessionUid, CPUUID domainUid) throws IOException {
    	// Classes that are not DleObject subtypes are logged as errors and skipped before any file
    	// is opened.
    	if (DleObject.class.isAssignableFrom(classToExport)) {
    	    TdLog.info(messageTexts[62], classToExport.getCanonicalName());
        } else {
            TdLog.error(messageTexts[66], classToExport.getCanonicalName());
            return;
        }
    	
		int handledObjects = 0;
		HashMap<String, Object> handledObjectsResults = new HashMap<String, Object>();
        Class<? extends DleObject> dleObjectToExport = classToExport.asSubclass(DleObject.class);
        int amountPerDomainAndClass = getAmountPerDomainAndClass(dleObjectToExport, domainUid);
        boolean needToLoop = true;
        int bulkSize = exportBulkSize;
        // With rows present, the bulk is the larger of the flag value and the memory-based size,
        // so a flag can raise but not lower it; with no rows the bulk becomes that count, zero or
        // below, which ends the loop after one pass.
        if(amountPerDomainAndClass > 0) {
        	bulkSize = Math.max(exportBulkSize, adaptExportBulkSize());
        } else {
        	bulkSize = amountPerDomainAndClass;
        }
       // The writer is created before shouldClassBeExported and DleType are checked, so its init
       // runs even for classes that are then skipped.
       final String fileName = dleObjectToExport.getCanonicalName() + messageTexts[63];
		ExportFileUtils exportFileUtils = new ExportFileUtils(fileName, outputDir + File.separator + sessionUid).init();
		if (!shouldClassBeExported(dleObjectToExport)) {
            return;
        }
		DleType dleType = classToExport.getAnnotation(DleType.class);
		if (dleType == null) {
            TdLog.error(messageTexts[65], classToExport.getCanonicalName());
            return;
		}
		// Only blob-only classes implementing BlobObjectBaseInt are read with blobs, and only they
		// go through the memory permission calls.
		boolean	checkBlob = BlobObjectBaseInt.class.isAssignableFrom(dleObjectToExport) && dleType.blobOnly(); 
		int offset = 0;
		while (needToLoop) { // export the objects in bulks
			// Size reported to the permission calls: rows still left, capped at the bulk size; the
			// query itself always asks for the full bulkSize.
			int calculatedBulkSize = Math.min((amountPerDomainAndClass-offset), bulkSize);
			if(checkBlob) {
			    askPermission(calculatedBulkSize); // for blob objects ask for permission before getting from DB
			}

			HashMap<String, Object> handledOneBulkResults = performFullExportOfClassForOneBulk(dleObjectToExport, exportFileUtils, domainUid, bulkSize, offset, checkBlob);

			if(checkBlob) {
                closePermissionRequest(calculatedBulkSize);
            }
			// The loop continues while the bulk is positive and the offset is still below the row
			// count.
			offset += bulkSize;
			needToLoop=(bulkSize > 0) && (amountPerDomainAndClass > offset);
            // Adds the count under messageTexts[61] only when an entry under messageTexts[64] is
            // present.
            if(handledOneBulkResults != null && handledOneBulkResults.get(messageTexts[64]) != null) {
            	handledObjects += (Integer) handledOneBulkResults.get(messageTexts[61]);
			
            };
			handledObjectsResults.put(messageTexts[60], handledObjects);
			// Stats are gathered per bulk only when both stats objects exist.
			if (upgradeStatsUtils!= null && upgradeStatsUtils.getUpgradeStatsAllDomains() != null) {
				collectUpgradeDataFromExportObjectsFunction(handledOneBulkResults, dleObjectToExport);
			}
				
		}
    }

	// Reads and writes one bulk inside its own transaction advice through TransactionRetryAspect;
	// the int and boolean arguments are boxed for the join point and closure. The body that uses
	// oneBulkPart is performFullExportOfClassForOneBulk_aroundBody4.
	@Transactional
	@SyncReadOperation
	private <T> HashMap<String, Object> performFullExportOfClassForOneBulk(Class<? extends DleObject> classToExport,
			ExportFileUtils exportFileUtils, CPUUID domainUid, int bulkSize, int bulkOffset, boolean checkBlob) throws IOException{
		Object[] joinPointArgs = new Object[6];
		joinPointArgs[0] = classToExport;
		joinPointArgs[1] = exportFileUtils;
		joinPointArgs[2] = domainUid;
		joinPointArgs[3] = Conversions.intObject(bulkSize);
		joinPointArgs[4] = Conversions.intObject(bulkOffset);
		joinPointArgs[5] = Conversions.booleanObject(checkBlob);
		JoinPoint joinPoint = Factory.makeJP(oneBulkPart, this, this, joinPointArgs);
		TransactionRetryAspect retryAspect = TransactionRetryAspect.aspectOf();
		Object[] closureArgs = new Object[8];
		closureArgs[0] = this;
		closureArgs[1] = classToExport;
		closureArgs[2] = exportFileUtils;
		closureArgs[3] = domainUid;
		closureArgs[4] = Conversions.intObject(bulkSize);
		closureArgs[5] = Conversions.intObject(bulkOffset);
		closureArgs[6] = Conversions.booleanObject(checkBlob);
		closureArgs[7] = joinPoint;
		return (HashMap) retryAspect.aroundOperation(((AroundClosure) new ExportDomainTask$AjcClosure5(closureArgs))
				.linkClosureAndJoinPoint(69648));
	}

	// Folds one bulk's result map into the per-domain and all-domains statistics; nothing is added
	// when the handled-object count is missing. Any exception marks data collection failed in both
	// objects and is not rethrown, so statistics errors never stop the export.
	private void collectUpgradeDataFromExportObjectsFunction(HashMap<String, Object> handledOneBulkResults, Class<? extends DleObject> classToExport) {

		try {
			Integer objectsHandled = (Integer) handledOneBulkResults.get(messageTexts[28]);
			Boolean hasEndpoint = (Boolean) handledOneBulkResults.get(messageTexts[31]);
			HashSet<String> globalAssignments = (HashSet<String>) handledOneBulkResults.get(messageTexts[26]);
			Boolean dataCollectionSucceeded = (Boolean)handledOneBulkResults.get(messageTexts[27]);
			UpgradeStatsData upgradeStatsAllDomains = upgradeStatsUtils.getUpgradeStatsAllDomains();
			if (objectsHandled != null) {
				upgradeStats.accumulate(messageTexts[29], objectsHandled);
				// The all-domains object is shared with tasks of other domains, so its counter is
				// updated under the static lock.
				synchronized(statsLock) {
					upgradeStatsAllDomains.accumulate(messageTexts[25], objectsHandled);
				}
				upgradeStatsAllDomains.putInAllClassesAndFrequencies(classToExport.getName(), objectsHandled);	

				if (hasEndpoint != null) {
					upgradeStats.setHasEndpoint(hasEndpoint);
				}
				
				if (globalAssignments != null) {
					upgradeStatsAllDomains.setAllGlobalAssignments(globalAssignments);
				}

				// A missing success flag counts as failure, and once set false neither object is
				// set back to true here.
				if (dataCollectionSucceeded == null || !dataCollectionSucceeded) {
					upgradeStats.setDataCollectionSucceeded(false);
					upgradeStatsAllDomains.setDataCollectionSucceeded(false);
				}
				
			} 
		} catch (Exception e) {
			// The inner try keeps a second error, raised while marking failure, from escaping.
			try {
				if(upgradeStatsUtils!= null && upgradeStatsUtils.getUpgradeStatsAllDomains() != null) {
					TdLog.error(messageTexts[30], 
							classToExport.getName(), e.getMessage());
					upgradeStats.setDataCollectionSucceeded(false);
					upgradeStatsUtils.getUpgradeStatsAllDomains().setDataCollectionSucceeded(false);
				}
			} catch (Exception ie) {
					// ignored
			}

		}
		
	}
	
   // Subclass hook checked in performFullExportOfClass after the row count and writer are set up;
   // answering false skips the class.
   protected boolean shouldClassBeExported(Class<? extends DleObject> classToExport) {
	return true;
   }

	// Writes cursor rows through a filter when one is registered for the class, checking the exact
	// class first and then, in map order, any registered supertype; otherwise writes them
	// unfiltered. Returns the writer's result map, which performFullExportOfClass reads for counts
	// and statistics.
	protected <T> HashMap<String, Object> exportObjects(ExportFileUtils exportFileUtils, Iterable<T> cursor,
			boolean withBlobs, Class<? extends DleObject> classType, boolean exportDefinitionData,
			boolean isBlobOnly) throws IOException {
		if (objectFilters.get(classType) != null) {
			return exportFileUtils.writeFilteredExportObjects(cursor, withBlobs, classType, !withBlobs, withBlobs, objectFilters.get(classType));
		}
		for (Class filterClass: objectFilters.keySet()) {
			if (filterClass.isAssignableFrom(classType)) {
				return exportFileUtils.writeFilteredExportObjects(cursor, withBlobs, classType, !withBlobs, withBlobs, objectFilters.get(filterClass));
			}
		}
		return exportFileUtils.writeExportObjects(cursor, withBlobs, classType, !withBlobs, withBlobs);
	}

	// Full export of the session at firstIndex into a fixed subdirectory of the domain directory;
	// the work runs on taskExecutor and this thread waits for it. The DLE session id current
	// before is put back on success and on failure. An empty session list only logs an error.
	private void doFullExport(String outputDirName, CPUUID domainUid, int firstIndex, List<WorkSession> allSessions)
            throws IOException, ExecutionException, InterruptedException {
    	if (allSessions.isEmpty()) {
            TdLog.error(messageTexts[105], domainUid);
            return;
		}
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        String outputDir = outputDirName + File.separator + messageTexts[106];
        // firstIndex must be inside the list; getFirstWorkSessionIndex returns the list size for
        // an unknown from revision, and get then throws IndexOutOfBoundsException.
        WorkSession session = allSessions.get(firstIndex);
		String previousSessionId = versionIndependentInterface.getSessionId();
		try {
			// get blocks until the export finishes and rethrows its failure wrapped in
			// ExecutionException.
			taskExecutor.submit(new ExportDomainTask$1(this).init(outputDir, session.getObjId(), domainUid, previousSessionId)).get(); // wait for task to finish
	        stopWatch.stop();
			TdLog.info(messageTexts[104], domainUid, stopWatch);
		} catch (Throwable e) {
			if(previousSessionId != null){
				TdLog.info(messageTexts[103], previousSessionId, domainUid);
				versionIndependentInterface.setCurrentDleSessionId(previousSessionId);
			}
			throw e;
		}
		if(previousSessionId != null){
			TdLog.info(messageTexts[102], previousSessionId, domainUid);
			versionIndependentInterface.setCurrentDleSessionId(previousSessionId);
		}
    }
    
    // Exports each consecutive pair of sessions from firstIndex-1 up to lastIndex, one pair at a
    // time on taskExecutor, waiting for each before the next. Example: firstIndex 3 and lastIndex
    // 5 give pairs (2,3), (3,4) and (4,5).
    private void doDeltaExport(CPUUID domainUid, int firstIndex, int lastIndex, String outputDirName, List<WorkSession> allSessions)
            throws IOException, ObjectNotFoundException, ExecutionException, InterruptedException {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        TdLog.info(messageTexts[23], firstIndex, lastIndex, domainUid);
        if (allSessions.isEmpty()) {
            TdLog.error(messageTexts[19], domainUid);
            return;
        }
        // firstIndex 0 has no earlier session to diff against, and a reversed range is rejected;
        // both throw rather than export nothing.
        if (firstIndex < 1 || lastIndex < firstIndex) {
        	TdLog.error(messageTexts[20], domainUid);
        	throw new RuntimeException(messageTexts[24] + domainUid);
		}
        String outputDir = outputDirName + File.separator + messageTexts[18];
        for (int i = firstIndex; i <= lastIndex; i++) {
        	// Move to next revision
	        WorkSession fromSession = allSessions.get(i - 1);
	        WorkSession toSession = allSessions.get(i);
	        TdLog.info(messageTexts[21],
	        		fromSession.getObjId(), toSession.getObjId(), domainUid);
			String previousSessionId = versionIndependentInterface.getSessionId();
	        // The DLE session id is put back after every pair, on success or failure.
	        try {
				taskExecutor.submit(new ExportDomainTask$2(this).init(outputDir, fromSession, toSession, domainUid, previousSessionId)).get(); // wait for task to finish
	        } finally {
				if(previousSessionId != null){
					versionIndependentInterface.setCurrentDleSessionId(previousSessionId);
				}
	        }
    	}
        stopWatch.stop();
        TdLog.info(messageTexts[22],
        		   firstIndex, lastIndex, domainUid, stopWatch);

    }

    /**
     * Returns the index of the first work session to export.
     */
    private int getFirstWorkSessionIndex(CPUUID fromRevision, CPUUID toRevision, CPUUID domainId, List<WorkSession> allSessions) {
        // No from revision: start after the last session whose application name equals
        // messageTexts[111], if any; otherwise use the domain's preset index capped at the last
        // index, and domains without a preset start at 0.
        if (fromRevision == null) {
            CPUUID upgradeRevision = getUpgradeRevision(allSessions);
            if (upgradeRevision != null) {
				int smartConsoleUpgrade = getWorkSessionIndexById(upgradeRevision, allSessions);
				TdLog.info(messageTexts[107], domainId, smartConsoleUpgrade);
            	int indexToReturn = smartConsoleUpgrade;
            	 
            	// Starts one after the matching session unless it is the last one. Example: 10
            	// sessions with the match at 3 give 4; a match at 9 gives 9.
            	if (indexToReturn != allSessions.size()-1){
            		indexToReturn = indexToReturn + 1;
            	}
            	
            	return indexToReturn;
            }
    		if (firstSessionIndexByDomain.get(domainId) == null){
            	return 0;
            }
    		int firstSessionIndex = firstSessionIndexByDomain.get(domainId);
    		
    		// Caps the preset at the last index. Example: SYSTEM_DOMAIN preset 2 with three
    		// sessions and no to revision gives min(2, 2) = 2; with two sessions it gives 1.
    		int smartConsoleUpgradeIndex = getLastWorkSessionIndex(toRevision, domainId, allSessions);
    		
            return  Math.min(firstSessionIndex, smartConsoleUpgradeIndex);
        }

        // An explicit from revision is looked up by id; an unknown id gives the list size.
        return getWorkSessionIndexById(fromRevision, allSessions);
    }

    // Scans the whole list, so the last matching session wins; null when none match.
    private CPUUID getUpgradeRevision(List<WorkSession> allSessions) {
    	CPUUID upgradeRevision = null;
    	for (WorkSession session : allSessions) {
			if (messageTexts[111].equals(session.getApplicationName())){
				upgradeRevision = session.getObjId();
			}
		}
    	
		return upgradeRevision;
	}

	// No to revision means the last session; an unknown id gives the list size.
	private int getLastWorkSessionIndex(CPUUID toRevision, CPUUID domainId, List<WorkSession> allSessions) {
        if (toRevision == null) {
            return allSessions.size() - 1;
        }
        return getWorkSessionIndexById(toRevision, allSessions);
    }

    /**
     * Returns the index of the session with the matching ID in the allSessions list, or the list size if not found.
     */
    private int getWorkSessionIndexById(CPUUID workSessionId, List<WorkSession> allSessions) {
    	// Linear search by object id; the first match wins.
    	int index = 0;
    	for (WorkSession session : allSessions) {
			if (session.getObjId().equals(workSessionId)) {
				return index;
			}
			index++;
		}    	
		return index;
	}

	// Writes the WorkSession records from firstIndex to lastIndex inclusive and, when supported,
	// their DomainWorkSession entries for this domain. A copy is trimmed unless the range covers
	// the whole list, so the caller's list keeps all its sessions.
	private void exportWorkSessions(String outputDir, CPUUID domainId, List<WorkSession> allSessions, int firstIndex, int lastIndex) throws IOException {

    	List<WorkSession> workSessionsToHandle;
    	
    	if(firstIndex != 0 || lastIndex != allSessions.size()-1) {
    		workSessionsToHandle = new ArrayList<WorkSession>(allSessions);
    	} else {
        	workSessionsToHandle = allSessions;
        }

    	// The tail is cut before the head so that lastIndex still refers to original positions.
    	// Example: 6 sessions, first 2, last 4: clearing [5,6) then [0,2) leaves sessions 2, 3 and
    	// 4.
    	workSessionsToHandle.subList(lastIndex+1, workSessionsToHandle.size()).clear();
    	workSessionsToHandle.subList(0, firstIndex).clear();

        ExportFileUtils exportFileUtils = new ExportFileUtils(workSessionFileName, outputDir).init();
        exportFileUtils.writeExportObjects(workSessionsToHandle, false, WorkSession.class, false);
        // The DomainWorkSession file gets only the trimmed range.
        if (this.workSessionUtils.isDomainWorkSessionSupported()) {
        	exportDomainWorkSessions(outputDir, domainId, workSessionsToHandle);
        }
    }
    
    // Writes only the DomainWorkSession entries of the given sessions that belong to domainId,
    // into a file named after DomainWorkSession plus a fixed suffix.
    private void exportDomainWorkSessions(String outputDir, CPUUID domainId, List<WorkSession> allSessions) throws IOException {  	
    	String fileName = DomainWorkSession.class.getCanonicalName() + messageTexts[128];
    	ExportFileUtils exportFileUtils = new ExportFileUtils(fileName, outputDir).init();
        List<DomainWorkSession> sessionsToExport = filterDomainWorkSessions(allSessions, domainId);
        exportFileUtils.writeExportObjects(sessionsToExport, false, DomainWorkSession.class, false);
    }
    
	// Keeps input order: sessions in list order and, within each, its domain work sessions in the
	// order returned.
	private List<DomainWorkSession> filterDomainWorkSessions(List<WorkSession> allSessions, CPUUID domainId) {
    	List<DomainWorkSession> sessionsToExport = new ArrayList<DomainWorkSession>();
    	for (WorkSession session : allSessions) {
    		for (DomainWorkSession domainWorkSession: session.getDomainWorkSessions()) {
    			if (domainWorkSession.getDleDomainId().equals(domainId)) {
    				TdLog.info(messageTexts[115], domainWorkSession.getObjId(), 
    						domainWorkSession.getPublishNumber(), session.getObjId());
    				sessionsToExport.add(domainWorkSession);
    			}
    		}
		}
    	TdLog.info(messageTexts[116], sessionsToExport.size(), domainId, allSessions);
		return sessionsToExport;
	}
	
	private void generateUpgradeReport() {
		if (this.upgradeReportTask != null) {
			this.upgradeReportTask.generateUpgradeReport();
		}		
	}
    
    // The IPS domain always loads sessions with false in place of lastRevision; other domains pass
    // lastRevision.
    protected List<WorkSession> getAllWorkSessions() {
    	if (domainId.equals(ObjectsConstants.Domains.IPS_DOMAIN)) {
    		return workSessionUtils.getAllWorkSessionsDo(this.domainId, false);
    	}
    	return workSessionUtils.getAllWorkSessionsDo(this.domainId, lastRevision);
    }

	// Subclass hook called by doRun before the migrate tool runs, to empty this domain's output
	// directory.
	protected void cleanDirectory(String outputDirName) {
    	TdLog.info(messageTexts[32], outputDirName);
    	UpgradeFileUtils.cleanDirectory(outputDirName);
    }
  
    // Runs an ExportIpsDomainHybridTask built from the same request on a newly initialized
    // ThreadPoolTaskExecutor and blocks until it finishes. doRun calls it only for the IPS domain
    // when ipsFlowManager reports hybrid.
    protected void exportIpsHybridTask() throws Exception {
    	TdLog.info(messageTexts[17]);
        ExportDomainTask exportIpsTask = new ExportIpsDomainHybridTask() ;
        exportIpsTask.init(this.request);
        ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
     	taskExecutor.initialize();
		RunnableFuture<Object> f = new FutureTask<Object>(exportIpsTask, null);
     	taskExecutor.execute(f);
     	f.get();

    }
    // Success report: marks the task SUCCEEDED at 100, then records SUCCESS in the task list; an
    // exception from either goes to run's failure path.
    protected void finishTask() throws Exception{
        versionIndependentInterface.updateTask(taskId, TaskNotificationStatus.SUCCEEDED, 100, messageTexts[109]);
        upgradeTaskListManager.addTask(
                taskCompletionId,
                Thread.currentThread().getId(),
                ExportTaskStatus.SUCCESS,
                domainId,
                messageTexts[108],
                versionIndependentInterface);
    }

    // Blocks until isEnoughFreeMemory accepts numOfObjects, passing retry counts 1, 2, 3 and so
    // on; the wait before retry n is n times permissionRetryDelay, so 50, 100, 150 ms with the
    // default. There is no retry limit.
    protected void askPermission(int numOfObjects) {
    	
    	if(skipPermissionRequests) { // bypass permission requests
    		return;
    	}
		int retry = 0;
		while(!this.versionIndependentInterface.isEnoughFreeMemory(numOfObjects,++retry)) {		
			TdLog.warn(messageTexts[114], permissionRetryDelay * retry);
			try {
				Thread.sleep((long) permissionRetryDelay * retry);
			} catch (InterruptedException e) {
				TdLog.error(messageTexts[113], e);
			}
		}
	}
	
	// Releases numOfObjects from the shared object counter after a bulk; it takes the same count
	// as the matching askPermission call.
	protected void closePermissionRequest(int numOfObjects) {
		
		if(skipPermissionRequests) { // bypass permission requests
    		return;
    	}
		int activeObjectsLeft = this.versionIndependentInterface.decreaseAndGetObjectCounter(numOfObjects);
		TdLog.debug(messageTexts[112], 
				Runtime.getRuntime().freeMemory()/1024/1024, numOfObjects, activeObjectsLeft);
		
	}

	// Counts rows per class name for the domain within transaction advice through
	// TransactionRetryAspect; the body that uses amountPerDomainPart is
	// getAmountPerDomain_aroundBody6.
	@Transactional
	@SyncReadOperation
	private Map<String, Integer> getAmountPerDomain(CPUUID domainId) {
		JoinPoint joinPoint = Factory.makeJP(amountPerDomainPart, this, this, domainId);
		TransactionRetryAspect retryAspect = TransactionRetryAspect.aspectOf();
		Object[] closureArgs = new Object[3];
		closureArgs[0] = this;
		closureArgs[1] = domainId;
		closureArgs[2] = joinPoint;
		return (Map) retryAspect.aroundOperation(((AroundClosure) new ExportDomainTask$AjcClosure7(closureArgs))
				.linkClosureAndJoinPoint(69648));
	}

	// Filled on first use and never cleared or keyed by domain, so later calls on this instance
	// use the first domain's counts.
	private Map<String,Integer> amountPerDomainCache = null;

	protected int getAmountPerDomainAndClass(Class<? extends DleObject> classToExport, CPUUID domainId) {

		if(amountPerDomainCache == null) {
			TdLog.info(messageTexts[16], domainId);
			amountPerDomainCache = getAmountPerDomain(domainId);
		}
		// Looks up by canonical class name; a class absent from the map counts as 0 rows.
		Integer amount = amountPerDomainCache.get(classToExport.getCanonicalName());
		return (amount != null ? amount : 0);
	}

	// Chooses the default bulk size from the JVM's current total heap in MB: below 2048 gives
	// 5000, below 4096 gives 15000, below 8192 gives 50000, else 150000. Example: 3000 MB gives
	// 15000. totalMemory is the heap reserved now, which can grow later.
	private int adaptExportBulkSize() {
		long memSize = Runtime.getRuntime().totalMemory()/1024/1024;
		if (memSize < 2048) {
			return 5000;
		}
		if (memSize < 4096) {
			return 15000;
		}
		if (memSize < 8192) {
			return 50000;
		}
		return 150000;
	}

	// Main export flow under transaction advice: before advice, the steps, then after-returning or
	// after-throwing advice, with the after advice in finally. Steps run in order: stats start,
	// task creation, output directory reset, migrate tool, handler and extender setup, session
	// loading and index choice, session list export, full export, delta export, final stats and
	// the hybrid IPS export.
	static final void doRun_aroundBody0(ExportDomainTask ajc$this, JoinPoint thisJoinPoint) {
		try {
			try {
				try {
					((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
							.ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(ajc$this, doRunPart);
					ajc$this.upgradeStatsUtils.collectInitExportStatsPerDomain(ajc$this.targetVersion, ajc$this.domain.getObjId(), ajc$this.domain.getName(), ajc$this.upgradeStats, ajc$this.migrateArgs, ajc$this.lastRevision);
					StopWatch stopWatch = new StopWatch();
					stopWatch.start();
					ajc$this.versionIndependentInterface.createNewTask(messageTexts[1] + ajc$this.domainId, ajc$this.taskId, ajc$this.suppressTask);
					ajc$this.versionIndependentInterface.updateTask(ajc$this.taskId, TaskNotificationStatus.INPROGRESS, 30, messageTexts[6]);
					TdLog.info(messageTexts[8],
							ajc$this.domainId, FilenameUtils.getFullPath(ajc$this.outputFileName));
					// Derives baseOutputDir from the output file's directory only when the request
					// left it empty; the new value stays in the field for the rest of the task.
					if (ajc$this.baseOutputDir.isEmpty()) {
						ajc$this.baseOutputDir = UpgradeFileUtils.getOutputDirName(FilenameUtils.getFullPath(ajc$this.outputFileName));
					}
					// Directory for all sessions of this domain
					String outputDirName = ajc$this.baseOutputDir + File.separator + ajc$this.domainId;
					// The domain directory is emptied before anything is written, so files from an
					// earlier run do not mix with this one.
					ajc$this.cleanDirectory(outputDirName);
					if (ajc$this.shouldRunMigrateTools()) {
						ajc$this.migrateUtils.runMigrateTool(ajc$this.domainId, outputDirName, MigrateType.Export,ajc$this.migrateArgs, ajc$this.targetVersion, ajc$this.doNotArchive);
					}

					// Handler and extenders receive their request here, before any of their other
					// calls below.
					ajc$this.initExportHandlerAndExtenders(outputDirName);
					
					// get domain work sessions
					List<WorkSession> allSessions = ajc$this.getAllWorkSessions();
					TdLog.info(messageTexts[0],
							ajc$this.domainId, allSessions.size(), ajc$this.versionIndependentInterface.isClm(ajc$this.domainId), ajc$this.versionIndependentInterface.isMultiDomain());
					// A multi-domain domain for which isClm is true and that has no sessions gets
					// a new session, so the export has one to work with.
					if (allSessions.isEmpty() && ajc$this.versionIndependentInterface.isMultiDomain() && ajc$this.versionIndependentInterface.isClm(ajc$this.domainId)) {
						TdLog.info(messageTexts[9]);
						WorkSession newTempSession = ajc$this.versionIndependentInterface.startNewWorkSession(ajc$this.domainId);
						allSessions.add(newTempSession);
					}
					// The handler may replace the session list; indexes are computed from the
					// result.
					if (ajc$this.customExportHandler != null) {
						allSessions = ajc$this.customExportHandler.overrideGetWorkSessions(allSessions);
					}
					for (ExportExtenderBase entry : ajc$this.exportExtenders) {
					   entry.beginExportDomain();
					}
					
					//get first session's index in sequence according from revision
					ajc$this.versionIndependentInterface.updateTask(ajc$this.taskId, TaskNotificationStatus.INPROGRESS, 40, messageTexts[2]);
					// Indexes are computed before the session list export and, with a handler,
					// again after overrideWorkSessionsBeforeLogin, since that list may differ.
					int firstIndex = ajc$this.getFirstWorkSessionIndex(ajc$this.fromRevision, ajc$this.toRevision, ajc$this.domainId, allSessions);
					int lastIndex = ajc$this.getLastWorkSessionIndex(ajc$this.toRevision, ajc$this.domainId, allSessions);
					TdLog.info(messageTexts[11], allSessions.size(), ajc$this.domainId);
					if (ajc$this.shouldExportSessions()) {
						ajc$this.exportWorkSessions(outputDirName, ajc$this.domainId, allSessions, firstIndex, lastIndex);
					}
					if (ajc$this.customExportHandler != null) {
						allSessions = ajc$this.customExportHandler.overrideWorkSessionsBeforeLogin(allSessions);
						firstIndex = ajc$this.getFirstWorkSessionIndex(ajc$this.fromRevision, ajc$this.toRevision, ajc$this.domainId, allSessions);
						lastIndex = ajc$this.getLastWorkSessionIndex(ajc$this.toRevision, ajc$this.domainId, allSessions);
					}
			        TdLog.info(messageTexts[4], allSessions.size(), ajc$this.domainId);
			        if (ajc$this.upgradeStats != null) {
						ajc$this.upgradeStats.setRevisionsNum(allSessions.size());
					}
					// Filters are built from the final list.
					ajc$this.initFilteredClasses(allSessions);
					
					// Stays false unless a full export runs; without a full export the delta phase
					// always runs, and firstIndex must then be at least 1 or doDeltaExport throws.
					boolean deltaExport = false;
					// Add a full export at the beginning if needed
					if (ajc$this.fullExport) {
						TdLog.info(messageTexts[3],
								firstIndex, lastIndex, ajc$this.domainId);
						ajc$this.doFullExport(outputDirName, ajc$this.domainId, firstIndex, allSessions);
						// Computed before firstIndex moves: true only when one session is
						// selected, and then the delta phase below is skipped. Example: first 4
						// and last 4 give true; first 2 and last 5 give false, firstIndex becomes
						// 3, and pairs (2,3), (3,4), (4,5) follow.
						deltaExport = ajc$this.shouldPerformDeltaExport(lastIndex, firstIndex, allSessions.size());
						// Set delta export start index to the next session
						if (allSessions.size() > 1 && lastIndex >= firstIndex + 1) {
							firstIndex++;
						}
						ajc$this.versionIndependentInterface.updateTask(ajc$this.taskId, TaskNotificationStatus.INPROGRESS, 50, messageTexts[5]);
					}
					if (deltaExport) {
						TdLog.info(messageTexts[10], firstIndex, lastIndex, ajc$this.domainId);
					} else {
						TdLog.info(messageTexts[13], firstIndex, lastIndex, ajc$this.domainId);
						ajc$this.doDeltaExport(ajc$this.domainId, firstIndex, lastIndex, outputDirName, allSessions);
					}

					// endExportDomain runs only after both phases finish without error.
					for (ExportExtenderBase entry : ajc$this.exportExtenders) {
					   entry.endExportDomain();
					}
							
					// Final stats are written and the report generated only when stats are active.
					if (ajc$this.upgradeStatsUtils != null && ajc$this.upgradeStatsUtils.getUpgradeStatsAllDomains() != null) {
						ajc$this.upgradeStats.endStopWatch(UpgradeProcess.EXPORT);
						ajc$this.upgradeStats.setExportSucceeded(true);
						ajc$this.upgradeStats.setStatus(messageTexts[7]);
						ajc$this.upgradeStats.setObjectsUpdatedNum(0);
						ajc$this.migrateExtraDataSvc.exportExtraData(ajc$this.baseOutputDir, ajc$this.domainId, messageTexts[15], new UpgradeStatsInputData(ajc$this.upgradeStats));
			            ajc$this.generateUpgradeReport();
					}

					stopWatch.stop();
					TdLog.info(messageTexts[14], ajc$this.domainId, stopWatch);

					// For the IPS domain in hybrid mode an extra export task runs after this
					// export completes.
					if (ajc$this.domainId.equals(ObjectsConstants.Domains.IPS_DOMAIN)){
						TdLog.info(messageTexts[12]);
			        	if (ajc$this.ipsFlowManager.getIsHybrid()) {
			                ajc$this.exportIpsHybridTask();
			            }
			        }
				} catch (Throwable e) {
					((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
							.ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(ajc$this, e);
					throw e;
				}
				((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
						.ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(ajc$this);
			} finally {
				((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
						.ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(ajc$this);
			}
		} catch (Throwable thrown) {
			// Rethrows any Throwable unchanged through sneakyThrow, since this method declares no
			// checked exceptions.
			throw sneakyThrow(thrown);
		}
	}

	// Audit-log export of one session, with the same advice pattern as doRun_aroundBody0. When
	// audit logs are enabled it reads config-change audit logs through a named query, keeps
	// relevant ones, fills missing session ids, writes them into a fixed subdirectory of
	// outputFilePrefix, and writes global-domain assignment extra data when any kept log is an
	// assignment.
	final static void exportAuditLog_aroundBody2(ExportDomainTask ajc$this, CPUUID sessionUid, String outputFilePrefix, JoinPoint thisJoinPoint) {
		try {
			try {
				try {
					((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
							.ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(ajc$this, exportAuditLogPart);
					if (ajc$this.shouldExportAuditLogs()) {
						TdLog.info(messageTexts[118], sessionUid.toString());

						Iterable<AbstractConfigChangeAuditLog> cursor = null;
						List<AbstractConfigChangeAuditLog> logsToExport = new ArrayList<AbstractConfigChangeAuditLog>();
						try {
							Map<String,Object> parameters = new HashMap<String, Object>();
							
							// The domain version at this session must be positive; the query
							// parameter is one less than it. Example: version 7 gives 6.
							Integer thisSessionSmicSmsVersion = ajc$this.versionIndependentInterface.getDomainVersionByWorkSessionId(sessionUid, ajc$this.domainId);
							CpAssert.cpassert(thisSessionSmicSmsVersion != null && thisSessionSmicSmsVersion > 0, 
									messageTexts[117] + ajc$this.domainId + messageTexts[122] + sessionUid, new Object[0]);
							parameters.put(messageTexts[123], thisSessionSmicSmsVersion - 1);
							parameters.put(messageTexts[120], ajc$this.exclusionClasses.getExcludedClassesForDeltaExport());

							// The cursor is closed on both exit paths below.
							cursor = ajc$this.versionIndependentInterface.buildNamedQueryByDomainAndReturnCursor(AbstractConfigChangeAuditLog.class, messageTexts[124],
									parameters, ajc$this.domainId, true); // open cursor

							GlobalDomainAssignmentType globalDomainAssignmentType = GlobalDomainAssignmentType.NONE;
							GlobalDomainAssignmentExtraDataInput globalDomainAssignmentExtraData = null;

							// Kept logs are collected in memory and written once at the end.
							for (AbstractConfigChangeAuditLog auditLog : cursor) {
								if (!ajc$this.checkForRelevantAudit(auditLog)) {
									continue;
								}
								
								// Logs with no session id are stamped with the session being
								// exported.
								if (auditLog.getWorkSessionId() == null) {
									auditLog.setWorkSessionId(sessionUid);
								}
								
								logsToExport.add(auditLog);
								
//								Export globalDomain assignment data
								globalDomainAssignmentType = ajc$this.getGlobalDomainAssignmentType(auditLog);
								// Each assignment-type log replaces the previous record, so only
								// the last one in cursor order is written.
								if (!globalDomainAssignmentType.equals(GlobalDomainAssignmentType.NONE)) {
									AbstractAssignGlobalDomainAuditLog globalDomainAuditLog = (AbstractAssignGlobalDomainAuditLog)auditLog;
									globalDomainAssignmentExtraData = new GlobalDomainAssignmentExtraDataInput(false, globalDomainAssignmentType, globalDomainAuditLog.getPeerDomainWorkSessionId(), globalDomainAuditLog.getPeerDomainId(), sessionUid, ajc$this.domainId);
								}
							}
							if (globalDomainAssignmentExtraData != null) {
								ajc$this.migrateExtraDataSvc.exportExtraData(outputFilePrefix, ajc$this.domainId, messageTexts[126], globalDomainAssignmentExtraData);
							}
							
							// Audit logs go to a fixed subdirectory of the session directory under
							// a fixed file name.
							String outputDirName = outputFilePrefix + File.separator + messageTexts[121];
							ExportFileUtils exportFileUtils = new ExportFileUtils(messageTexts[127], outputDirName).init();
							exportFileUtils.writeExportObjects(logsToExport, false, AbstractConfigChangeAuditLog.class, false);
						} catch (Throwable e) {
							if (cursor != null) {
								ajc$this.versionIndependentInterface.closeCursor(cursor);
								TdLog.info(messageTexts[125], sessionUid.toString());
							}
							throw e;
						}
						if (cursor != null) {
							ajc$this.versionIndependentInterface.closeCursor(cursor);
							TdLog.info(messageTexts[119], sessionUid.toString());
						}
					}
				} catch (Throwable e) {
					((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
							.ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(ajc$this, e);
					throw e;
				}
				((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
						.ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(ajc$this);
			} finally {
				((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
						.ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(ajc$this);
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// One bulk of a full class export under transaction advice: opens a cursor of at most bulkSize
	// rows from bulkOffset, loading blobs when checkBlob is true, and hands it to exportObjects
	// with checkBlob as the blob flag. The cursor is closed in finally even when writing fails.
	final static HashMap performFullExportOfClassForOneBulk_aroundBody4(ExportDomainTask ajc$this, Class classToExport, ExportFileUtils exportFileUtils, CPUUID domainUid, int bulkSize, int bulkOffset, boolean checkBlob, JoinPoint thisJoinPoint) {
		try {
			try {
				HashMap<String, Object> handledOneBulkResults;
				try {
					((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
							.ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(ajc$this, oneBulkPart);
					Iterable<Object> cursor = null;
					try {
						TdLog.debug(messageTexts[129],
							Runtime.getRuntime().freeMemory() / 1024 / 1024,
							checkBlob, bulkSize, bulkOffset);
						cursor = ajc$this.versionIndependentInterface
								.buildQueryAndReturnCursor(
									classToExport, domainUid, true, checkBlob, bulkSize,
									bulkOffset
								);
						handledOneBulkResults = ajc$this.exportObjects(exportFileUtils, cursor, checkBlob, classToExport, !checkBlob, checkBlob);
					} finally {
						if (cursor != null) {
						    ajc$this.versionIndependentInterface.closeCursor(cursor);
						}
					}
				} catch (Throwable e) {
					((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
							.ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(ajc$this, e);
					throw e;
				}
				((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
						.ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(ajc$this);
				return handledOneBulkResults;
			} finally {
				((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
						.ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(ajc$this);
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// Row counts per class name for the domain, read under transaction advice.
	final static Map getAmountPerDomain_aroundBody6(ExportDomainTask ajc$this, CPUUID domainId, JoinPoint thisJoinPoint) {
		try {
			Map amounts;
			try {
				((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
						.ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(ajc$this, amountPerDomainPart);
				amounts = ajc$this.versionIndependentInterface.objectsAmountPerDomain(domainId);
			} catch (Throwable e) {
				((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
						.ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(ajc$this, e);
				throw e;
			}
			((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
					.ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(ajc$this);
			return amounts;
		} finally {
			((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
					.ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(ajc$this);
		}
	}
    
	// Static join-point descriptions, set once by preClinitJoinPoints and passed to Factory.makeJP
	// and to the transaction advice.
	private static JoinPoint.StaticPart doRunPart;

	private static JoinPoint.StaticPart exportAuditLogPart;

	private static JoinPoint.StaticPart oneBulkPart;

	private static JoinPoint.StaticPart amountPerDomainPart;

	// Builds the four join-point descriptions from messageTexts entries; the trailing numbers are
	// passed to makeSJP as given.
	private static void preClinitJoinPoints() {
		Factory factory = new Factory(messageTexts[92], ExportDomainTask.class);
		doRunPart = factory.makeSJP(messageTexts[96], factory.makeMethodSig("", messageTexts[88], messageTexts[101], "", "", messageTexts[87], messageTexts[84]), 259);
		exportAuditLogPart = factory.makeSJP(messageTexts[90], factory.makeMethodSig("", messageTexts[82], messageTexts[99], messageTexts[77], messageTexts[80], messageTexts[76], messageTexts[79]), 600);
		oneBulkPart = factory.makeSJP(messageTexts[100], factory.makeMethodSig("", messageTexts[86], messageTexts[81], messageTexts[97], messageTexts[91], messageTexts[98], messageTexts[94]), 864);
		amountPerDomainPart = factory.makeSJP(messageTexts[85], factory.makeMethodSig("", messageTexts[93], messageTexts[95], messageTexts[83], messageTexts[78], "", messageTexts[89]), 1270);
	}

	// XORs the character with 0x2b when the input has exactly one character; any other input comes
	// back as its char array unchanged.
	private static char[] toMaskedChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x2b;
		}
		return chars;
	}

	// XORs each character in place with a key chosen by its position modulo 5, then returns the
	// interned string.
	private static String unmask(char[] chars) {
		for (int off = 0, len = chars.length; off < len; off++) {
			char c = chars[off];
			int k;
			switch (off % 5) {
			case 0: k = 0x67; break;
			case 1: k = 0x7f; break;
			case 2: k = 0x15; break;
			case 3: k = 0x5d; break;
			default: k = 0x2b;
	    }
	    chars[off] = (char) (c ^ k);
		}
		return new String(chars).intern();
	}

	// Throws the given Throwable unchanged; the cast to T is unchecked, so checked exceptions pass
	// through callers that do not declare them. The RuntimeException return type only lets callers
	// write throw sneakyThrow(...).
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
