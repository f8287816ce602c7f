/*
 * Exports one local domain of a multi-domain server, together with the system domain and the
 * global domains it is assigned to, as a task run through the export framework of its parent
 * class. init copies settings from the request, picks a label and operation name for the mode
 * (backup, SMC backup export or plain export) and builds the tar.gz task handler.
 * validatingExportDomain runs a chain of checks, each throwing CpmGeneralException on failure, and
 * then defers to the parent's checks. The overridden hooks supply the metadata file, the extra
 * data entries, the list of domains to export, and the cleanup that removes the task from the
 * shared export queue.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.dlecommon.CmaUtils;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.is.cpprod.CpprodUtils;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.objects.DomainAssignmentStatus;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.mgmt_blade.objects.GlobalDomainAssignment;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.common.CPDiagDomainImportExportEvent;
import com.velrino.management.upgrade.common.FlagsFileHandler;
import com.velrino.management.upgrade.export.internal.ExportDomainTarGzCreatorHandler;
import com.velrino.management.upgrade.export.internal.ExportDomainTaskRequest;
import com.velrino.management.upgrade.export.internal.ExportFileUtils;
import com.velrino.management.upgrade.export.internal.ExportTaskRequest;
import com.velrino.management.upgrade.export.internal.TaskHandler;
import com.velrino.management.upgrade.itf.MigrationType;
import com.velrino.management.upgrade.objects.DomainBackupMetaData;
import com.velrino.management.upgrade.objects.MigrationTypeExtraDataObject;
import com.velrino.management.upgrade.objects.StandbyDomainServerMataData;
import com.velrino.objects.classes.CpmiObjectCkpInt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * ExportDomainTask to export a local domain, and assignments related to it.
 *
 */
public class ExportLocalDomainInMds extends ExportLocalDomainTask
{
	/**
	 * Read from the request in init; it picks the backup label and operation name, and it selects
	 * which error is thrown when VSX objects block the export.
	 */
	private boolean					backupTask;
	/**
	 * Read from the request in init and also handed to the tar.gz handler, so both see the same
	 * mode.
	 */
	private boolean 				smcBackupExportTask;
	/**
	 * Set to true only when init takes the SMC backup export branch; nothing in this class sets it
	 * back to false.
	 */
	private boolean smcExport;
	/**
	 * Becomes true during validation when the source is older than the target and the flag file
	 * exists, and it then stays true for this instance.
	 */
	private boolean flagFilePresent = false;
	private final String            label        = ExportLocalDomainInMds.STRINGS[58];
	/**
	 * Filled once by the static block below with seven entries and passed as one query parameter
	 * when searching a domain for VSX objects.
	 */
	private static final List<String> vsxObjectTypes = new ArrayList<String>();

	// strings are stored scrambled and decoded once when the class is loaded
	private static final String[] STRINGS = {
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))};

	static {
		// Static initializers run in text order, so this list and the STRINGS array already exist
		// when this block runs.
		vsxObjectTypes.add(decode(prepare("")));
		vsxObjectTypes.add(decode(prepare("")));
		vsxObjectTypes.add(decode(prepare("")));
		vsxObjectTypes.add(decode(prepare("")));
		vsxObjectTypes.add(decode(prepare("")));
		vsxObjectTypes.add(decode(prepare("")));
		vsxObjectTypes.add(decode(prepare("")));
	}

	public boolean isBackupTask() {
		return backupTask;
	}

	public boolean isSMCBackupExportTask() {
		return smcBackupExportTask;
	}

	public String getTargetVersion() {
		return targetVersion;
	}

	/**
	 * Must be set before validation to turn on the source-versus-target version check; while it is
	 * null that check is skipped.
	 */
	public void setTargetVersion(String targetVersion) {
		this.targetVersion = targetVersion;
	}

	/**
	 *
	 * init the task with given Export Task Request
	 *
	 * @param request Export Task Request
	 * @return a runnable object for export process
	 */
	@Override
	public Runnable init(ExportTaskRequest request)
    {
		// The parent is initialised first so that this class's assignments below overwrite its
		// state rather than being overwritten. The cast requires an ExportDomainTaskRequest,
		// otherwise a ClassCastException is thrown.
		super.init(request);
		return initExportDomainTaskRequest((ExportDomainTaskRequest) request);
	}

	/**
	 *
	 * init the task with given Export Domain Task Request
	 *
	 * @param request Export Domain Task Request
	 * @return a runnable object for export process
	 */
	private Runnable initExportDomainTaskRequest(ExportDomainTaskRequest request)
	{
		// The request, executor, queue and domain are stored here because createTaskHandler and
		// the validation steps read these fields later.
		domainTaskRequest = request;
		taskExecutor = request.getTaskExecutor();
		exportDomainQueue = request.getExportDomainQueue();
		domain = request.getDomain();

		// exportFlag comes from a different request getter than smcBackupExportTask, so the two
		// can differ.
		exportFlag = request.getIsSmcBackup();
		backupTask = request.isBackupTask();
		smcBackupExportTask = request.isSMCBackupExportTask();

		// build a task label
		if (backupTask) {
			// backupTask is tested first, so when both request flags are true the backup label and
			// name win.
			this.taskLabel = STRINGS[0];
			this.operationName = STRINGS[4];
		} else if (smcBackupExportTask) {
			this.smcExport = true;
			this.taskLabel = STRINGS[6];
			this.operationName = STRINGS[1];
		} else {
			this.taskLabel = STRINGS[2];
			this.operationName = STRINGS[5];
		}
		// Called only after the mode fields and labels are assigned, so they are already in place
		// when it runs.
		defineOutputFileName(request);

		exportEvent = new CPDiagDomainImportExportEvent(STRINGS[3]);

		// When VSX is not allowed, validation rejects any domain that holds VSX objects.
		active = request.isAllowVsx();

		// create task handler - used to handle actual gz creation
		List<DomainBase> objectsToExport = new ArrayList<>();
		// The handler receives only this domain, and the first argument is always true whatever
		// the mode.
		objectsToExport.add(this.domain);
		taskHandler = createTaskHandler(true, objectsToExport, getOutputDirName());

		return this;
	}

	/**
	 * validate the task will run on supported domain and if its supported - continue with validation according to super class
	 * @throws ObjectNotFoundException
	 */
	@Override
    protected void validatingExportDomain() throws ObjectNotFoundException
    {
		// the global domain can only be exported when every domain assigned to it is up to date
		if (ObjectsConstants.Domains.GLOBAL_DOMAIN.equals(this.domain.getObjId()))
		{
			// In clone-domain mode the global domain cannot be exported at all.
			if (domainMigrateSvc.isCloneDomain())
			{
				throw new CpmGeneralException(STRINGS[50], null, STRINGS[38]);
			}
			validateAllDomainsAreAssignedToLatest();
		}

		// Only a multi-domain server can run this task; the message is built by appending text to
		// the task label.
		if (!versionIndependentInterface.isMultiDomain())
		{
			throw new CpmGeneralException(STRINGS[48], null, taskLabel + STRINGS[49]);
		}

		// Clone mode gets its own error for a domain that is not active here; the check below then
		// applies the same condition to every mode.
		if (domainMigrateSvc.isCloneDomain() && !versionIndependentInterface.isDomainActiveOnCurrentMds(this.domain.getObjId()))
		{
			throw new CpmGeneralException(STRINGS[42], null, String.format(STRINGS[39], this.domain.getName(), taskLabel));
		}

		if (!versionIndependentInterface.isDomainActiveOnCurrentMds(this.domain.getObjId()))
		{
			throw new CpmGeneralException(STRINGS[51], null, String.format(STRINGS[43], this.domain.getName(), this.taskLabel));
		}

		// The domain's registry must mark this server as its primary management, otherwise the
		// export is refused.
		if (!versionIndependentInterface.getValueFromRegistryForDomain(this.domain.getObjId(), CpprodUtils.Question.IS_PRIMARY_MANAGEMENT))
		{
			throw new CpmGeneralException(STRINGS[52], null, String.format(STRINGS[44], this.domain.getName(), this.taskLabel));
		}

		// This server's version serves as the source in the comparison with targetVersion.
		String targetRelease = versionIndependentInterface.getServerVersion();
		if (this.targetVersion != null) {
			if (isSourceSmallerThenTargetVersion(targetRelease, this.targetVersion)) {
				// When the source is older than the target, the presence of this flag file skips
				// the global-assignment check.
				if (FlagsFileHandler.exists(STRINGS[45])) {
					flagFilePresent = true;
				}
				if (!flagFilePresent) {	//Skip if the flagFilePresent file exists
					if (isDomainAssignedToGlobalDomain()) {
						throw new CpmGeneralException(STRINGS[53], null, String.format(STRINGS[40], this.domain.getName()));
					}
				}
			}
		}

		// An admin session on the domain is opened only for the VSX query and closed right after
		// it.
		String stateId = versionIndependentInterface.activateAdminSession(this.domain.getObjId());

		boolean vsxObjectsFound = vsxObjectsExistsInDomain(this.domain.getObjId());
		versionIndependentInterface.deactivateAdminSession(stateId);

		// VSX objects block the export only when the request did not allow VSX; backup and other
		// modes get different messages.
		if (!active) {
			if (vsxObjectsFound) {
				if (backupTask) {
					throw new CpmGeneralException(STRINGS[41], null, String.format(STRINGS[46], this.domain.getName()));
				} else {
					throw new CpmGeneralException(STRINGS[54], null, String.format(STRINGS[47], this.domain.getName()));
				}
			}
		}


		// The parent checks run last, and only when every check above has passed.
		super.validatingExportDomain();
	}

	/**
	 * Queries the global domain's assignments, collects each assigned domain whose status is not
	 * UP_TO_DATE and throws one error that lists them all. The finally block closes the cursor
	 * whether the loop ends normally or by throwing.
	 */
	@Transactional
	private void validateAllDomainsAreAssignedToLatest() throws ObjectNotFoundException {
		List<CPUUID> notAssignedToLatest = new ArrayList<>();

		Iterable<GlobalDomainAssignment> assignmentCursor = null;
		try {
			Map<String, Object> parametersMapStillRunning = new HashMap<>();
			parametersMapStillRunning.put(STRINGS[36], ObjectsConstants.Domains.GLOBAL_DOMAIN);
			assignmentCursor = versionIndependentInterface.buildNamedQueryByDomainAndReturnCursor(GlobalDomainAssignment.class, STRINGS[37], parametersMapStillRunning, true);
			while (assignmentCursor.iterator().hasNext()) {
				GlobalDomainAssignment globalDomainAssignment = assignmentCursor.iterator().next();
				if (!globalDomainAssignment.getAssignmentStatus().equals(DomainAssignmentStatus.UP_TO_DATE)) {
					notAssignedToLatest.add(globalDomainAssignment.getAssignedDomain());
				}
			}
			if (!notAssignedToLatest.isEmpty()) {
				createAndThrowNotAllAssignedToLatestMessage(notAssignedToLatest);
			}
		} finally {
			if (assignmentCursor != null) {
				versionIndependentInterface.closeCursor(assignmentCursor);
			}
		}
	}

	/**
	 * Looks up each id to get a domain name and appends the names in List.toString form (for
	 * example "[A, B]") between a prefix and a suffix. A failed lookup throws
	 * ObjectNotFoundException instead of the assignment error.
	 */
	private void createAndThrowNotAllAssignedToLatestMessage(List<CPUUID> notAssignedToLatest) throws ObjectNotFoundException {
		StringBuilder details = new StringBuilder(STRINGS[71]);
		List<String> domainNames = new ArrayList<String>(notAssignedToLatest.size());
		for (CPUUID cpuuid : notAssignedToLatest) {
			DomainBase domainBase = getDomainBaseForDomainId(cpuuid);
			domainNames.add(domainBase.getName());
		}
		details.append(domainNames).append(STRINGS[69]);
		throw new CpmGeneralException(STRINGS[70], null, details.toString());
	}

	@Override
	@Transactional
	protected void createMetaDataFile(String outputDirStr)
			throws IOException {
		// Builds a single DomainBackupMetaData entry holding the domain, its IP on this MDS, the
		// global work session, the IPS version, the standby servers and the current MDS object,
		// then writes it to the output directory.
		DomainBackupMetaData metaDataObj = new DomainBackupMetaData();
		// This also records the domain as the locally exported domain in the migrate service, a
		// side effect visible beyond this file.
		domainMigrateSvc.setLocalExportedDomain(this.domain.getObjId());
		metaDataObj.setDomainBackedUp(this.domain);

		// The IP recorded is that of this domain's server on the current MDS.
		DomainServer domainServer = versionIndependentInterface.getDomainServerByMdsAndDomain(
                this.domain.getObjId(), this.versionIndependentInterface.getCurrentMdsId());
		metaDataObj.setDomainIP(domainServer.getLegacyServerIp());
		TdLog.info(STRINGS[8], new Object[] {
                this.domain.getObjId(), this.domain, domainServer.getLegacyServerIp()});

		// Only the global and IPS entries are used; the other assigned globals are ignored here.
		Map<CPUUID, CPUUID> globals = versionIndependentInterface.getGlobalDomainsWorkSessionsByDomainId(this.domain.getObjId());
		for (CPUUID globalId : globals.keySet()) {
			if (globalId.equals(ObjectsConstants.Domains.GLOBAL_DOMAIN)) {
				metaDataObj.setGlobalDomainWorkSession(globals.get(globalId));
			}
			if (globalId.equals(ObjectsConstants.Domains.IPS_DOMAIN)) {
				// The IPS version is read inside an admin session on the IPS domain, which the
				// finally block closes even if the read throws.
				String loginState = versionIndependentInterface.activateAdminSession(ObjectsConstants.Domains.IPS_DOMAIN);
				try {
					metaDataObj.setDomainIpsVersion(versionIndependentInterface.getIpsVersionForWorkSession(globals.get(globalId)));
				} finally {
					versionIndependentInterface.deactivateAdminSession(loginState);
				}
			}
			// no need to populate other globals
		}

		// Servers on other MDSs become standby entries built from their CMA objects; the server on
		// the current MDS only supplies the domain server name.
		List<DomainServer> domainServers = versionIndependentInterface
                .getAllDomainServersForDomain(this.domain.getObjId());
		String loginState = versionIndependentInterface.activateAdminSession(this.domain.getObjId());
		try {
			// The map is built once before the loop and keyed by MDS id, so each standby server
			// looks up its CMA object by its MDS.
			Map<CPUUID, DleObject> mdsToCmaByDomainServers = getMdsToCmaByDomainServers(domainServers);
			for (DomainServer currServer : domainServers) {
				CPUUID currMds = currServer.getMds();
                if (!versionIndependentInterface.getCurrentMdsId().equals(currMds)) {
					StandbyDomainServerMataData standbyServerObj = new StandbyDomainServerMataData();
					// The stored object must be a CpmiObjectCkpInt, otherwise the cast fails.
					CpmiObjectCkpInt cpmiObject = (CpmiObjectCkpInt) mdsToCmaByDomainServers.get(currMds);
					standbyServerObj.setCnCaCertificate(cpmiObject.getSicName());
					standbyServerObj.setMds(currMds);
					standbyServerObj.setName(cpmiObject.getName());
					standbyServerObj.setHostCkp(currServer.getLegacyServer());
					standbyServerObj.setIpAddress(currServer.getLegacyServerIp());
					metaDataObj.addStandbyDomainServerMataData(standbyServerObj);
				} else {
					metaDataObj.setDomainServerName(currServer.getLegacyServerName());
				}
			}
		}
		catch (Throwable t) {
			// Any failure in this block, the cast included, is logged and rethrown as
			// CpmGeneralException carrying the domain name, while the finally block still closes
			// the session.
			TdLog.error(logger, t, STRINGS[7], new Object[0]);
			throw new CpmGeneralException(STRINGS[7], null, this.domain.getName(), t);
		}
		finally {
			versionIndependentInterface.deactivateAdminSession(loginState);
		}

		metaDataObj.setCpmiMdsId(versionIndependentInterface.getCurrentMds().getLegacyObject());
		List<DomainBackupMetaData> list = new ArrayList<>();
		list.add(metaDataObj);
		// The list always holds exactly one entry and is written to a fixed file name inside
		// outputDirStr.
		ExportFileUtils fileUtils = new ExportFileUtils(STRINGS[9],
                outputDirStr);
		fileUtils.init().writeExportObjects(list, false, DomainBackupMetaData.class, false);

	}

	@Override
	protected void exportExtraData(String outputFileDir)
    {
		// Nine entries are written: those with a null domain id are server-wide and the others are
		// scoped to this domain. The parent's extra data is written last.
		migrateExtraDataSvc.exportExtraData(outputFileDir, null, STRINGS[61], null);

		migrateExtraDataSvc.exportExtraData(outputFileDir, this.domain.getObjId(), STRINGS[67], null);

		migrateExtraDataSvc.exportExtraData(outputFileDir, this.domain.getObjId(), STRINGS[62], null);

		migrateExtraDataSvc.exportExtraData(outputFileDir, this.domain.getObjId(), STRINGS[63], null);

		migrateExtraDataSvc.exportExtraData(outputFileDir, this.domain.getObjId(), STRINGS[59], null);

		// save the original migration type to enable restore to the same source as original export
		migrateExtraDataSvc.exportExtraData(outputFileDir, null, STRINGS[65], new MigrationTypeExtraDataObject(MigrationType.Migration));

		migrateExtraDataSvc.exportExtraData(outputFileDir, null, STRINGS[60], null);
		migrateExtraDataSvc.exportExtraData(outputFileDir, null, STRINGS[66], null);
		migrateExtraDataSvc.exportExtraData(outputFileDir, null, STRINGS[64], null);

		super.exportExtraData(outputFileDir);
	}

	@Override
	protected int getNumOfSubTask() {
		// One sub task is counted for each entry in domainsToExport.
		return domainsToExport.size();
	}

	@Override
	protected List<DomainBase> getDomainsToExport() throws ObjectNotFoundException {
		// The order is the system domain first, then each assigned global in the map's key order,
		// and this domain last. For a domain assigned to two globals, the list has four entries.
		List<DomainBase> toExport = new ArrayList<>();
		toExport.add(getDomainBaseForDomainId(ObjectsConstants.Domains.SYSTEM_DOMAIN));
		Map<CPUUID, CPUUID> globals = versionIndependentInterface.getGlobalDomainsWorkSessionsByDomainId(this.domain.getObjId());
		for (CPUUID globalId : globals.keySet()) {
			toExport.add(getDomainBaseForDomainId(globalId));
		}
		// These flags on the export event are set from the list before this domain is appended.
		exportEvent.setAssignToGlobal(toExport.contains(ObjectsConstants.Domains.GLOBAL_DOMAIN));
		exportEvent.setAssignToIps(toExport.contains(ObjectsConstants.Domains.IPS_DOMAIN));
		exportEvent.setAssignToAppi(toExport.contains(ObjectsConstants.Domains.APPI_DOMAIN));

		toExport.add(this.domain);
		return toExport;
	}

	/**
	 * Built from the current field values, so taskExecutor, domainTaskRequest and outputFileName
	 * must already be set, as they are by the time init calls it.
	 */
	private TaskHandler createTaskHandler(boolean isSmcExport, List<DomainBase> objectsToExport, String exportDirPath) {
		return new ExportDomainTarGzCreatorHandler(versionIndependentInterface, isSmcExport, smcBackupExportTask, domainTaskRequest, taskId, taskExecutor, this.outputFileName, exportDirPath, migrateExtraDataSvc, taskListManager, objectsToExport);
	}

	@Override
	protected void setBeansForTaskHandler() {
		((ExportDomainTarGzCreatorHandler) taskHandler).setUpgradeStatsUtils(upgradeStatsUtils);
	}

	/**
	 * Maps each MDS id to the CMA object derived from that domain server's legacy server id; if
	 * two servers share an MDS, the later one replaces the earlier.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	private Map<CPUUID, DleObject> getMdsToCmaByDomainServers(List<DomainServer> allDomainServersForDomain) throws ObjectNotFoundException {
		Map<CPUUID, DleObject> cmaObjMap = new HashMap<>();
		for (DomainServer domainServer : allDomainServersForDomain) {
			cmaObjMap.put(domainServer.getMds(),
					versionIndependentInterface.getObject(CmaUtils.calcCmaObjIdFromSystemaObjId(domainServer.getLegacyServer())));
		}
		return cmaObjMap;
	}

	@Transactional
	private boolean vsxObjectsExistsInDomain(CPUUID domainObjId) {
		Iterable<CPUUID> vsxObjsOnGlobal = null;
		boolean vsxFound = false;
		Map<String, Object> vsxQueryParams = new HashMap<>();
		vsxQueryParams.put(STRINGS[57], vsxObjectTypes);
		vsxObjsOnGlobal = versionIndependentInterface.buildNamedQueryByDomainAndReturnCursor(CPUUID.class, STRINGS[55], vsxQueryParams, domainObjId, true);
		if (vsxObjsOnGlobal.iterator().hasNext()) {
			TdLog.info(logger, STRINGS[56], new Object[]{vsxObjsOnGlobal.iterator().next()});
			vsxFound = true;
		}
		versionIndependentInterface.closeCursor(vsxObjsOnGlobal);
		return vsxFound;
	}

	/**
	 * Returns true as soon as the global domain appears among the system domain and assigned
	 * globals. Building that list also resets the export event's assignment flags.
	 */
	private boolean isDomainAssignedToGlobalDomain() throws ObjectNotFoundException
	{
		for (DomainBase domain : getNonLocalDomainToExport()) {
			if (domain.getObjId().equals(ObjectsConstants.Domains.GLOBAL_DOMAIN)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Equal strings give false; otherwise the result comes from a character-by-character,
	 * case-insensitive comparison. For example, "1.2" against "1.3" differs at index 2, where '2'
	 * is less than '3', so the result is true.
	 */
	private boolean isSourceSmallerThenTargetVersion(String source, String target) {
		if (source.equals(target)) {
			return false;
		} else if (source.compareToIgnoreCase(target) < 0) {
            return true;
        }
            return false;
	}

	/**
	 * Builds the same list as getDomainsToExport and sets the same event flags, but does not
	 * append this domain.
	 */
	private List<DomainBase> getNonLocalDomainToExport() throws ObjectNotFoundException
	{
		List<DomainBase> toExport = new ArrayList<>();
		toExport.add(getDomainBaseForDomainId(ObjectsConstants.Domains.SYSTEM_DOMAIN));
		Map<CPUUID, CPUUID> globals = versionIndependentInterface
				.getGlobalDomainsWorkSessionsByDomainId(this.domain.getObjId());
		for (CPUUID globalId : globals.keySet()) {
			toExport.add(getDomainBaseForDomainId(globalId));
		}
		exportEvent.setAssignToGlobal(toExport.contains(ObjectsConstants.Domains.GLOBAL_DOMAIN));
		exportEvent.setAssignToIps(toExport.contains(ObjectsConstants.Domains.IPS_DOMAIN));
		exportEvent.setAssignToAppi(toExport.contains(ObjectsConstants.Domains.APPI_DOMAIN));

		return toExport;
	}

	@Override
	protected void finallyExportDomain(CPUUID taskId, CPUUID result) {
		TdLog.info(logger, STRINGS[68]);
		exportDomainQueue.removeExportDomainTask(taskId);
	}

	/**
	 * Returns the input's characters; a single-character input has its one character XORed with an
	 * extra constant before decode runs, and longer inputs pass through unchanged.
	 */
	private static char[] prepare(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x67;
		}
		return chars;
	}

	/**
	 * XORs each character with one of five constants chosen by its index mod 5, so the key pattern
	 * repeats every five characters. The result is interned.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 120;
					break;
				case 1:
					key = 54;
					break;
				case 2:
					key = 29;
					break;
				case 3:
					key = 111;
					break;
				default:
					key = 103;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
