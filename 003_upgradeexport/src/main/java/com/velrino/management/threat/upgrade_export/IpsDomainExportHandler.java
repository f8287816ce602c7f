/*
 * Picks which IPS-domain work sessions an upgrade export carries, checking each session's stored
 * package file along the way. overrideGetWorkSessions hands selectWorkSessionsToExport to the
 * retry aspect and, inside that, to Spring transaction advice. The selection queries session ids
 * through PsqlUtils and loads the sessions through WorkSessionUtils. It then logs into each
 * session to read its revision data, downloads the package into the base output directory, and
 * checks or repairs it. State shared across calls includes skipPackageChecks and the
 * IpsFlowManager hybrid flag, which a failed hybrid pass clears before it retries. A silent work
 * session may be put at the head of the list, and the extender flag that records this lets
 * overrideWorkSessionsBeforeLogin remove it later.
 */
package com.velrino.management.threat.upgrade_export;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.annotations.SyncReadOperation;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.dlecommon.ngm_api.ConnectionMode;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.threat.upgrade_common.IpsDataFileHandler;
import com.velrino.management.threat.upgrade_common.IpsRevisionData;
import com.velrino.management.threat.upgrade_common.IpsWorkSessionDataInput;
import com.velrino.management.upgrade.anno.DomainExportHandler;
import com.velrino.management.upgrade.common.IpsFlowManager;
import com.velrino.management.upgrade.common.PsqlUtils;
import com.velrino.management.upgrade.common.UpgradeConstants;
import com.velrino.management.upgrade.export.internal.DomainExportHandlerBase;
import com.velrino.management.upgrade.export.internal.ExportDomainTaskRequest;
import com.velrino.management.upgrade.export.internal.WorkSessionUtils;
import com.velrino.management.upgrade.objects.ExportedIpsWorkSessionsInput;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.NotImplementedException;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

/**
 * This class handles the export during an upgrade flow for the IPS domain.
 */
@DomainExportHandler(relevantDomainIds = {"a0bbbc99-adef-4ef8-bb6d-cebcebcebceb"})
public class IpsDomainExportHandler extends DomainExportHandlerBase {

	private final CPLogger logger = new CPLogger(IpsDomainExportHandler.class);
	/**
	 * How many days backward work sessions should be kept during an upgrade flow.
	 */
	private static final int KEEP_SESSION_DAYS = 30;
	/**
	 * Version of the egg file used for fixing a corrupted package.
	 */
	private static final int EGG_FILE_VERSION = 635;
	
	// The selection path uses psqlUtils, workSessionUtils and ipsFlowManager without null checks,
	// so their setters must have run before overrideGetWorkSessions is called.
	private PsqlUtils psqlUtils;
	private WorkSessionUtils workSessionUtils;
	// Carries the dummy silent session flag from the two silent-session methods, which set it, to
	// overrideWorkSessionsBeforeLogin, which reads it.
	private IpsDomainExportExtender ipsDomainExportExtender;
	private IpsFlowManager ipsFlowManager;
	/**
	 * Set when silent mode is enabled on the machine; the package integrity checks are then skipped.
	 */
	private Boolean skipPackageChecks = false;
	// Built once by initJoinPointStaticParts; each part is passed to Factory.makeJP in its proxy
	// method and to the transaction before advice in the matching Impl method.
	private static JoinPoint.StaticPart overrideGetWorkSessionsPart;
	private static JoinPoint.StaticPart getRevisionDataPart;
	private static JoinPoint.StaticPart getThreatVipiExtenderPart;
	// Each entry is built at class load by passing a literal through prepare and then decode. All
	// other code reads entries only by index, so inserting or reordering entries changes which
	// message, query fragment or signature part each index yields.
	private static final String[] STRINGS = {
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))};

	static {
		// Must follow the STRINGS declaration, because static initializers run in textual order
		// and initJoinPointStaticParts reads STRINGS; placed earlier, it would index a null array.
		initJoinPointStaticParts();
	}

	public void setIpsDomainExportExtender(IpsDomainExportExtender ipsDomainExportExtender) {
		this.ipsDomainExportExtender = ipsDomainExportExtender;
	}

	public void setPsqlUtils(PsqlUtils psqlUtils) {
		this.psqlUtils = psqlUtils;
	}

	public void setWorkSessionUtils(WorkSessionUtils workSessionUtils) {
		this.workSessionUtils = workSessionUtils;
	}

	public void setIpsFlowManager(IpsFlowManager flowManager) {
		this.ipsFlowManager = flowManager;
	}

	/**
	 * Initializes the IpsDomainExportHandler.
	 */
	@Override
	public void init(ExportDomainTaskRequest exportDomainTaskRequest) {
		super.init(exportDomainTaskRequest);
	}

	// Sessions are the only thing this handler exports; classes, rulebases and audit logs are
	// switched off by the three methods below.
	public boolean shouldExportSessions() {
		return true;
	}

	public boolean shouldExportClasses() {
		return false;
	}

	public boolean shouldExportRulebases() {
		return false;
	}

	public boolean shouldExportAuditLogs() {
		return false;
	}

	/**
	 * This function overrides getWorkSessions(), in order to prepare what work sessions and 
	 * latest package must be exported during the flow.
	 * @param workSessionsInput The product of the original getWorkSessions() function.
	 * @throws CpmGeneralException 
	 */
	@Transactional
	@SyncReadOperation
	@SuppressWarnings("unchecked")
	public List<WorkSession> overrideGetWorkSessions(List<WorkSession> workSessionsInput) throws CpmGeneralException {
		// Builds the runtime join point from the static part, with this handler as both this and
		// target and the input list as the single argument.
		JoinPoint joinPoint = Factory.makeJP(overrideGetWorkSessionsPart, this, this, workSessionsInput);
		TransactionRetryAspect aspect = TransactionRetryAspect.aspectOf();
		// Order matters: OverrideGetWorkSessionsClosure.run casts state[0] to the handler,
		// state[1] to the list and state[2] to the join point.
		Object[] state = new Object[] {this, workSessionsInput, joinPoint};
		// aroundOperation receives the closure linked to the join point and returns what the
		// closure's run returns, here the selected session list.
		return (List<WorkSession>) aspect.aroundOperation(
				new OverrideGetWorkSessionsClosure(state).linkClosureAndJoinPoint(69648));
	}

	/**
	 * Runs the selection of the work sessions to export inside the transaction advice.
	 */
	static final List<WorkSession> overrideGetWorkSessionsImpl(IpsDomainExportHandler handler,
			List<WorkSession> workSessionsInput, JoinPoint joinPoint) throws CpmGeneralException {
		// Spring transaction advice wraps the selection in this order: before opens the
		// transaction for the join point, afterThrowing handles a failure that is then rethrown,
		// afterReturning completes a normal return, and after runs in the finally on both paths.
		try {
			List<WorkSession> workSessions;
			try {
				// before sits inside the inner try, so a failure while the transaction starts also
				// reaches afterThrowing.
				AnnotationTransactionAspect.aspectOf()
						.ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(handler,
								overrideGetWorkSessionsPart);
				workSessions = handler.selectWorkSessionsToExport(workSessionsInput);
			} catch (Throwable e) {
				AnnotationTransactionAspect.aspectOf()
						.ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(handler,
								e);
				// The error is rethrown unchanged; afterReturning is skipped on this path, but the
				// outer finally still calls after.
				throw e;
			}
			AnnotationTransactionAspect.aspectOf()
					.ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(handler);
			return workSessions;
		} finally {
			AnnotationTransactionAspect.aspectOf()
					.ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(handler);
		}
	}

	// Returns the sessions to export: those whose package file exists and passes, or is repaired
	// by, the integrity check, with a silent session possibly at the head. It throws when nothing
	// can be exported outside hybrid mode, and when the current package is corrupted outside
	// hybrid mode.
	private List<WorkSession> selectWorkSessionsToExport(List<WorkSession> workSessionsInput) throws CpmGeneralException {
		TdLog.info(logger, STRINGS[36]);
		// Silent mode comes from a JVM system property. When the property matches, checks are
		// skipped and an extra-data marker is exported. Nothing in this class sets
		// skipPackageChecks back to false, so the setting also holds for the hybrid retry and for
		// later calls.
		String silentMode = System.getProperty(STRINGS[31]);
		if ((silentMode != null) && (silentMode.equals(""))) {
			TdLog.info(logger, STRINGS[39]);
			skipPackageChecks = true;
			exportRequest.getMigrateExtraDataSvc().exportExtraData(exportRequest.getBaseOutputDir(), 
					ObjectsConstants.Domains.IPS_DOMAIN, STRINGS[38], null);
		}
		
		// The cutoff is computed and logged on every call, but only the time-limited query in
		// getAllRelevantWorkSessions uses it.
		Timestamp minCreationTimeToKeep = getMinCreationDateToKeepWorkSession();
		TdLog.info(logger, STRINGS[43], new Object[] {minCreationTimeToKeep});
		List<WorkSession> workSessions = getAllRelevantWorkSessions(minCreationTimeToKeep);
		List<WorkSession> workSessionsToExport = new ArrayList<WorkSession>();
		
		// An empty result is fatal only while checks are on; with checks skipped, the final else
		// exports just a silent session.
		if (CollectionUtils.isEmpty(workSessions) && !skipPackageChecks) {
			final String errMsg = STRINGS[51];
			TdLog.error(logger, errMsg);
			throw new RuntimeException(errMsg);
		} else if (!CollectionUtils.isEmpty(workSessions)) {
			// The last session in the loaded list is treated as the current one; its IPS version
			// is the reference for isCurrent, so the order of the loaded list matters.
			WorkSession lastSession = workSessions.get(workSessions.size() - 1);
			IpsRevisionData lastour = sessionHasIpsMapObject(lastSession);
			int currVersion = lastour.getIpsVersion();
			TdLog.info(STRINGS[28], new Object[] {currVersion});
			for (WorkSession workSession : workSessions) {
				if (workSession == null) {
					final String errMsg = STRINGS[40];
					TdLog.error(logger, errMsg);
					throw new RuntimeException(errMsg);
				}
				TdLog.info(logger, STRINGS[49], new Object[] {workSession.getObjId()});
				IpsRevisionData ourRev = sessionHasIpsMapObject(workSession);
				int ipsVersion = ourRev.getIpsVersion();
				// The internal file ids are queried again for each session, and each query logs in
				// to and out of the IPS domain.
				ArrayList<CPUUID> allInternalFilesInIpsDomain = getAllInternalFilesInIpsDomain();
				boolean isCurrent = ((currVersion) == (ipsVersion));
				boolean hasPackageFile = checkIfPackageFileExists(ourRev, allInternalFilesInIpsDomain);
				boolean corrupted = false;
				
				// A session whose package file is not among the domain's internal files is neither
				// exported nor treated as corrupted, so it is simply dropped.
				if (ourRev != null && hasPackageFile) {
					IpsDataFileHandler ipsDataFileHandler = new IpsDataFileHandler();
					// The local name is a fixed prefix followed by the version; for example,
					// version 635 gives the prefix followed by 635, placed under the base output
					// directory.
					String fileName = (STRINGS[32] + ipsVersion);
					TdLog.info(logger, STRINGS[30], new Object[] {fileName});
					downloadPackageFile(ourRev, fileName);
					// When skipPackageChecks is set, the download is accepted unopened and
					// corrupted stays false, so the session is exported.
					String fullFilePath = Paths.get(exportRequest.getBaseOutputDir(), fileName).toString();
					//Checking file integrity.
					if (skipPackageChecks == false) {
						try {
							//TODO: rethink 0 length checks.	
							if (Files.size(Paths.get(exportRequest.getBaseOutputDir(), fileName)) == 0) {
								// A zero-byte download counts as corrupted without the archive
								// being opened.
								TdLog.info(STRINGS[47], new Object[] {fullFilePath});
								corrupted = true;
							} else {
								// Open File at Top level as .ips -> tar.gz 
								ipsDataFileHandler.openIpsDir(fullFilePath);
								// openIpsDir unpacks the outer archive. If the inner tar is
								// missing, no repair is tried, and the temporary directory and the
								// package are deleted.
								if (ipsDataFileHandler.getInnerTar().exists()) {
									TdLog.info(logger, STRINGS[44], new Object[] {fullFilePath});
									ipsDataFileHandler.openIpsInnerDir(fullFilePath);
									// If the expected entry is missing, fixCorruption is tried,
									// and corrupted stays true only when the repair fails.
									corrupted = checkIfCorrupted(ipsDataFileHandler);
									if (corrupted) {
										corrupted = ! fixCorruption(ipsDataFileHandler, ipsVersion);
									}
								} else {
									TdLog.info(STRINGS[37]);
									corrupted = true; 
									// delete the folder we just downloaded.
									ipsDataFileHandler.deleteTempIpsDir();
									ipsDataFileHandler.deletePackage();
								}
							}
							
						} catch (IOException e) {
							// Any I/O failure during the checks aborts the whole selection as an
							// unchecked exception, which the transaction afterThrowing advice then
							// sees.
							TdLog.error(logger, e, STRINGS[35], new Object[0]);
							throw new RuntimeException(e);
						}
					}
					
					// A corrupted package is fatal only for the current version outside hybrid
					// mode. A corrupted older session, or any corrupted session in hybrid mode, is
					// just left out.
					if (corrupted && isCurrent && !ipsFlowManager.getIsHybrid()) {
						String errMsg = STRINGS[41] + ipsVersion + STRINGS[33];
						throw new CpmGeneralException(null, null, errMsg);
					} else if (!corrupted) {
						TdLog.debug(logger, STRINGS[45], new Object[] {workSession.getObjId()});
						workSessionsToExport.add(workSession);
					}
				}
			}

			// If nothing passed in hybrid mode, the hybrid flag is cleared and the whole selection
			// reruns through overrideGetWorkSessions, with fresh advice and the query chosen again
			// without the hybrid flag. Outside hybrid mode, an empty result is an error.
			if (CollectionUtils.isEmpty(workSessionsToExport)) {
				if (ipsFlowManager.getIsHybrid()) {
					// Retry the whole selection in non hybrid mode
					TdLog.info(STRINGS[29]);
					ipsFlowManager.setIsHybrid(false);
					return overrideGetWorkSessions(workSessionsInput);
				}
				String errMsg = String.format(STRINGS[48]);
				throw new RuntimeException(errMsg);
			}
			writeIpsWorkSessionDataInput(workSessionsInput, workSessionsToExport);
			if (ipsFlowManager.getIsHybrid()) {
				exportRequest.getMigrateExtraDataSvc().exportExtraData(exportRequest.getBaseOutputDir(), ObjectsConstants.Domains.IPS_DOMAIN, STRINGS[34], null);
			}
			// May put a silent session at the head of the list and set the extender's dummy flag,
			// which overrideWorkSessionsBeforeLogin later uses to remove that session again.
			addSilentWorkSessionIfMissing(workSessionsToExport);
		} else {
			TdLog.info(logger, STRINGS[50]);
			// No sessions were found while checks are skipped, so the export holds only a silent
			// session created from the first input session's id.
			addSilentWorkSession(workSessionsInput, workSessionsToExport);
		}
		TdLog.info(logger, STRINGS[42], new Object[] {workSessionsToExport.size()});
		TdLog.info(logger, STRINGS[46]);
		return workSessionsToExport;
	}

	
	/**
	 * checking if the ipsRevision file is saved on the domain as an internal file. 
	 * @param ourRev - the ips revision data
	 * @param allInt - list of all internal files saved on the domain. 
	 * @return true if the IPS revision package file is found in the internal files, false otherwise. 
	 */
	private boolean checkIfPackageFileExists(IpsRevisionData ourRev,
			ArrayList<CPUUID> allInt) {
		// contains compares CPUUID values with equals in a linear scan of the id list.
		TdLog.info(logger, STRINGS[57]);
		CPUUID fileId = ourRev.getIpsCPFileId();
		if (allInt.contains(fileId)) {
			TdLog.info(STRINGS[56], new Object[] {ourRev.getIpsVersion(), fileId});
			return true;
		} else {
			TdLog.info(STRINGS[55], new Object[] {ourRev.getIpsVersion(), fileId});
			return false;
		}
	}

	/**
	 * This function gets the ids of all internal files saved on the IPS domain. 
	 */
	private ArrayList<CPUUID> getAllInternalFilesInIpsDomain() {
		TdLog.info(logger, STRINGS[61]);
		ArrayList<CPUUID> fileIds = new ArrayList<CPUUID>();
		// The caller's DLE session id is saved so that it can be restored after the temporary
		// system-admin login, on both success and failure.
		String sessionId = exportRequest.getVersionIndependentInterface().getSessionId();
		boolean isLoggedIn = false;
		Iterable<CPUUID> cursor = null;
		try {
			TdLog.info(logger, STRINGS[67]);
			// Logs in read-only to the IPS domain, with no work session id.
			exportRequest.getVersionIndependentInterface().loginAsSystemAdminWithSession(
					null, ObjectsConstants.Domains.IPS_DOMAIN, ConnectionMode.READ_ONLY);
			isLoggedIn = true;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put(STRINGS[66], ObjectsConstants.Domains.IPS_DOMAIN);
			ThreatVipiExtender threatVipiExt = getThreatVipiExtender();
			// Runs a named query scoped to the IPS domain and copies every returned id into the
			// list before the cursor is closed.
			cursor = threatVipiExt.getVipi().buildNamedQueryByDomainAndReturnCursor(
								CPUUID.class, STRINGS[63], params, true);
			Iterator<CPUUID> iterator= cursor.iterator();
			while (iterator.hasNext()) {
				fileIds.add(iterator.next());
			}
		} catch (Throwable e) {
			// On failure: close the cursor, log out only if the login succeeded, and restore the
			// saved session id in a finally so that it is restored even when logout throws; then
			// rethrow.
			if (cursor != null) {
				exportRequest.getVersionIndependentInterface().closeCursor(cursor);
			}
			try {
				if (isLoggedIn) {
					TdLog.info(logger, STRINGS[62]);
					exportRequest.getVersionIndependentInterface().logout();
				}
			} finally {
				exportRequest.getVersionIndependentInterface().setCurrentDleSessionId(sessionId);
			}
			throw e;
		}
		// The success path repeats the same cleanup in the same order.
		if (cursor != null) {
			exportRequest.getVersionIndependentInterface().closeCursor(cursor);
		}
		try {
			if (isLoggedIn) {
				TdLog.info(logger, STRINGS[64]);
				exportRequest.getVersionIndependentInterface().logout();
			}
		} finally {
			exportRequest.getVersionIndependentInterface().setCurrentDleSessionId(sessionId);
		}
		TdLog.info(logger, STRINGS[65]);
		return fileIds;
	}

	/**
	 * Returns all relevant work sessions for IPS domain migration.
	 * @param minCreationDate
	 * @return a list of work session relevant for IPS migration
	 */
	private List<WorkSession> getAllRelevantWorkSessions(Timestamp minCreationDate) {
		TdLog.info(logger, STRINGS[25]);
		List<WorkSession> workSessions;
		List<CPUUID> dleObjectIds;
		String workSessionsBlob;
		// Non-hybrid mode with checks on uses the query limited by creation time; hybrid mode or
		// skipped checks use the query that has no cutoff.
		if (!ipsFlowManager.getIsHybrid() && !skipPackageChecks) {
			workSessionsBlob = createWorkSessionQuery(minCreationDate);
		} else { // is hybrid or skip package checks
			TdLog.info(logger, STRINGS[24]);
			workSessionsBlob = createWorkSessionHybridQuery();
		}
		// The query yields object ids, and WorkSessionUtils then loads the IPS-domain work
		// sessions for those ids.
		dleObjectIds = psqlUtils.getDleObjectIdsByQuery(workSessionsBlob);
		TdLog.info(logger, STRINGS[23], new Object[] {dleObjectIds.size()});
		workSessions = workSessionUtils.getWorkSessions(ObjectsConstants.Domains.IPS_DOMAIN, dleObjectIds);
		TdLog.info(logger, STRINGS[22]);
		return workSessions;
	}


	private void downloadPackageFile(IpsRevisionData ourRev, String fileName) {
		// The file is written under fileName in the base output directory, where the integrity
		// checks read it afterwards.
		CPUUID file_objId = ourRev.getIpsCPFileId();
		exportRequest.getVersionIndependentInterface().downloadFile(file_objId, exportRequest.getBaseOutputDir(), fileName);
	}

	/**
	 * Checks if the expected file exists in the decompressed inner dir, if it doesn't, the package is corrupted.
	 * @param ipsDataFileHandler
	 * @return true if corrupted.
	 */
	private boolean checkIfCorrupted(IpsDataFileHandler ipsDataFileHandler) {
		// The presence of one fixed entry name under the decompressed inner directory alone
		// decides the result.
		File is = new File(ipsDataFileHandler.getDecompressedInnerDir(), STRINGS[0]);
		if (!is.exists()) {
			TdLog.info(logger, STRINGS[2]);
			return true;
		} else {
			TdLog.info(logger, STRINGS[1]);
			return false;
		}
	}

	/**
	 * Replaces the inner package with the default egg file, rewrites the version file and compresses the package again.
	 * @param ipsDataFileHandler
	 * @param version
	 * @return true if the fix was successful, false otherwise.
	 * @throws IOException
	 */
	private boolean fixCorruption(IpsDataFileHandler ipsDataFileHandler, Integer version) throws IOException {
		// The inner tar is overwritten with the egg file for EGG_FILE_VERSION whatever the
		// session's own version is, and only the version file then carries the session's version.
		File ipsTarVersionFile = ipsDataFileHandler.getInnerTar();
		try {
			File eggFile = ipsDataFileHandler.getEggFileByVersion(EGG_FILE_VERSION);
			if (eggFile != null) {
				Files.copy(eggFile.toPath(), ipsTarVersionFile.toPath(),
						StandardCopyOption.REPLACE_EXISTING);
				File ipsVer = new File(ipsDataFileHandler.getDecompressedIpsDir(), STRINGS[70]);
				// The version is written as raw big-endian two's-complement bytes, not as text:
				// 635 becomes 0x02 0x7B, 100 becomes the single byte 0x64, and 200 becomes 0x00
				// 0xC8 because of the sign byte.
				byte[] correctedVersion = BigInteger.valueOf(version).toByteArray();
				Files.write(ipsVer.toPath(), correctedVersion);
				// The directory is compressed again only after both the tar and the version file
				// are in place.
				ipsDataFileHandler.compressIpsDir();
				TdLog.info(logger, STRINGS[71]);
				return true;
			}
		} catch (IOException e) {
			TdLog.error(logger, e, STRINGS[68], new Object[0]);
		}
		// Reached when no egg file is found or an I/O step fails; the temporary files and the
		// downloaded package are removed, and false tells the caller the package is still
		// corrupted.
		TdLog.info(logger, STRINGS[69]);
		ipsDataFileHandler.deleteTempFiles();
		ipsDataFileHandler.deletePackage();

		return false;
	}

	/**
	 * Creates the work session query used for retrieving the work sessions for the IPS domain.
	 * @param minCreationTime - the minimum date (as timestamp) from which we retrieve work sessions.
	 * @return the query as String
	 */
	private String createWorkSessionQuery(Timestamp minCreationTime) {
		// The silent package version is fetched before the support check, so a missing extender
		// fails in getThreatVipiExtender before NotImplementedException can be thrown.
		Integer defaultVersion = getThreatVipiExtender().getIpsSilentPkgVersionOnMachine();
		if (!workSessionUtils.isDomainWorkSessionSupported()) {
			throw new NotImplementedException();
		}
		// The fragments are joined in a fixed order. The IPS domain id appears three times, the
		// silent package version once, and the cutoff once in Timestamp.toString form, yyyy-mm-dd
		// hh:mm:ss.fffffffff.
		String query = new StringBuilder(STRINGS[10])
			.append(ObjectsConstants.Domains.IPS_DOMAIN)
			.append("")
			.append(STRINGS[12])
			.append(STRINGS[21])
			.append(defaultVersion)
			.append(STRINGS[16])
			.append(STRINGS[20])
			.append(STRINGS[8])
			.append(ObjectsConstants.Domains.IPS_DOMAIN)
			.append("")
			.append(STRINGS[13])
			.append(minCreationTime)
			.append(STRINGS[17])
			.append(STRINGS[9])
			.append(STRINGS[11])
			.append(STRINGS[18])
			.append(ObjectsConstants.Domains.IPS_DOMAIN)
			.append(STRINGS[19])
			.append(STRINGS[14])
			.append(STRINGS[15])
			.toString();
		return query;
	}
	
	/**
	 * Creates the work session query used for retrieving all work sessions for the IPS domain. 
	 * Used in hybrid mode or when the package checks are skipped. 
	 * @return the query as String
	 */
	private String createWorkSessionHybridQuery() {
		Integer defaultVersion = getThreatVipiExtender().getIpsSilentPkgVersionOnMachine();
		if (!workSessionUtils.isDomainWorkSessionSupported()) {
			throw new NotImplementedException();
		}
		// Built from fewer fragments than the time-limited query and without a creation-time
		// value, so the thirty-day cutoff does not apply here.
		String query = new StringBuilder(STRINGS[5])
			.append(ObjectsConstants.Domains.IPS_DOMAIN)
			.append("")
			.append(STRINGS[3])
			.append(STRINGS[4])
			.append(defaultVersion)
			.append(STRINGS[6])
			.toString();
		return query;
	}
	
	/**
	 * Logs in to the provided work session and returns its IPS revision data.
	 * @param session
	 */
	private IpsRevisionData sessionHasIpsMapObject(WorkSession session) {
		
		IpsRevisionData ourRev = null;
		// Switches read-only into the given work session as system admin, then logs out and
		// restores the caller's DLE session id, even if the read or the logout throws.
		String sessionId = exportRequest.getVersionIndependentInterface().getSessionId();
		boolean isLoggedIn = false;
		try {
			exportRequest.getVersionIndependentInterface().loginAsSystemAdminWithSession(
					session.getObjId(), session.getDomainId(), ConnectionMode.READ_ONLY);
			isLoggedIn = true;
			// The read runs through the retry aspect under its own REQUIRES_NEW transaction
			// advice.
			ourRev = getRevisionDataByWorkSession(session);
		} finally {
			try {
				if (isLoggedIn) {
					exportRequest.getVersionIndependentInterface().logout();
				}
			} finally {
				exportRequest.getVersionIndependentInterface().setCurrentDleSessionId(sessionId);
			}
		}
		return ourRev;
	}
	
	/**
	 * This function gets the ipsMap stored in the Ips work session
	 * @param session
	 * @return ips revision data.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	private IpsRevisionData getRevisionDataByWorkSession(WorkSession session) {
		// Uses the same closure pattern as overrideGetWorkSessions; the state order of handler,
		// session and join point must match GetRevisionDataClosure.run.
		JoinPoint joinPoint = Factory.makeJP(getRevisionDataPart, this, this, session);
		TransactionRetryAspect aspect = TransactionRetryAspect.aspectOf();
		Object[] state = new Object[] {this, session, joinPoint};
		return (IpsRevisionData) aspect.aroundOperation(
				new GetRevisionDataClosure(state).linkClosureAndJoinPoint(69648));
	}

	static final IpsRevisionData getRevisionDataByWorkSessionImpl(IpsDomainExportHandler handler,
			WorkSession session, JoinPoint joinPoint) {
		// Uses the same transaction advice sequence as overrideGetWorkSessionsImpl, here around
		// looking up revision data by the session's object id.
		try {
			IpsRevisionData revisionData;
			try {
				AnnotationTransactionAspect.aspectOf()
						.ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(handler,
								getRevisionDataPart);
				// The extender is fetched through getThreatVipiExtender, so its lookup passes
				// through its own nested advice.
				ThreatVipiExtender threatVipiExt = handler.getThreatVipiExtender();
				revisionData = threatVipiExt.getIpsRevisionData(session.getObjId());
			} catch (Throwable e) {
				AnnotationTransactionAspect.aspectOf()
						.ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(handler,
								e);
				throw e;
			}
			AnnotationTransactionAspect.aspectOf()
					.ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(handler);
			return revisionData;
		} finally {
			AnnotationTransactionAspect.aspectOf()
					.ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(handler);
		}
	}
	
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	private ThreatVipiExtender getThreatVipiExtender() {
		// The join point has no arguments; the state holds only the handler and the join point,
		// matching GetThreatVipiExtenderClosure.run.
		JoinPoint joinPoint = Factory.makeJP(getThreatVipiExtenderPart, this, this);
		TransactionRetryAspect aspect = TransactionRetryAspect.aspectOf();
		Object[] state = new Object[] {this, joinPoint};
		return (ThreatVipiExtender) aspect.aroundOperation(
				new GetThreatVipiExtenderClosure(state).linkClosureAndJoinPoint(69648));
	}

	static final ThreatVipiExtender getThreatVipiExtenderImpl(IpsDomainExportHandler handler, JoinPoint joinPoint) {
		try {
			ThreatVipiExtender threatVipiExt;
			try {
				AnnotationTransactionAspect.aspectOf()
						.ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(handler,
								getThreatVipiExtenderPart);
				// A missing extender is logged and turned into a RuntimeException, so it passes
				// through afterThrowing like any other failure.
				try {
					threatVipiExt = (ThreatVipiExtender) handler.exportRequest.getVersionIndependentInterface()
							.getExtender(ThreatVipiExtender.class);
				} catch (ObjectNotFoundException e) {
					TdLog.error(handler.logger, STRINGS[7]);
					throw new RuntimeException(e);
				}
			} catch (Throwable e) {
				AnnotationTransactionAspect.aspectOf()
						.ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(handler,
								e);
				throw e;
			}
			AnnotationTransactionAspect.aspectOf()
					.ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(handler);
			return threatVipiExt;
		} finally {
			AnnotationTransactionAspect.aspectOf()
					.ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(handler);
		}
	}

	/**
	 * This method provides the minimum creation date for a work session to be considered relevant for migration.
	 * We use this method to provide it to the query that retrieves the work sessions.
	 * @return minimum creation date to be migrated
	 */
	private Timestamp getMinCreationDateToKeepWorkSession() {
		// Subtracts thirty calendar days and keeps the time of day in the default time zone; for
		// example, a call at 14:05 yields 14:05 thirty days earlier.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, - KEEP_SESSION_DAYS);
		Date d = cal.getTime();
		return new Timestamp(d.getTime());
	}

	/**
	 * Removes the dummy silent work session from the head of the list if it was added.
	 * @param workSessionsInput The passed list of workSessions.
	 */
	public List<WorkSession> overrideWorkSessionsBeforeLogin(List<WorkSession> workSessionsInput) {
		// Removes only the head element, and only when the extender flag is set; a null or empty
		// list is returned unchanged.
		if (ipsDomainExportExtender.isAddedDummySilentWorkSession() && (workSessionsInput != null)
				&& workSessionsInput.size() > 0) {
			TdLog.info(logger, STRINGS[90]);
			workSessionsInput.remove(0);
		}
		return workSessionsInput;
	}

	/**
	 * Adds a silent work session at the head of the list when the silent revision data is missing.
	 * @param workSessionsInput
	 * @return list of work sessions, to be exported.
	 */
	private List<WorkSession> addSilentWorkSessionIfMissing(List<WorkSession> workSessionsInput) {
		WorkSession workSessionSilent = null;
		ThreatVipiExtender threatVipiExt = getThreatVipiExtender();

		// Requires a non-empty list with a non-null head, because the head's id is the source for
		// the silent session.
		if (workSessionsInput == null || (workSessionsInput.size() == 0) || (workSessionsInput.get(0) == null)) {
			throw new RuntimeException(STRINGS[58]);
		}

		// A silent session is created only when the head session lacks silent revision data;
		// otherwise no session is added.
		if (threatVipiExt.isMissingSilentRevisionData(workSessionsInput.get(0).getObjId())) {
			workSessionSilent = threatVipiExt.createSilentWorkSession(workSessionsInput.get(0).getObjId());
		}

		if (workSessionSilent != null) {
			TdLog.info(STRINGS[59], new Object[] {workSessionSilent.getObjId()});
			workSessionsInput.add(0, workSessionSilent);
		}

		// The flag is set whenever the head carries the silent export UID, whether it was just
		// added or was already there.
		if (UpgradeConstants.ObjectsUids.IPS_SILENT_WORKSESSION_UID_FOR_EXPORT.equals(workSessionsInput.get(0).getObjId())) {
			TdLog.info(STRINGS[60]);
			ipsDomainExportExtender.setAddedDummySilentWorkSession(true);
		}

		// The list is changed in place; the caller relies on that and ignores the return value.
		return workSessionsInput;
	}

	/**
	 * Creates a silent work session and adds it at the head of the list of work sessions to export.
	 * @param workSessionsInput
	 * @param workSessionsToExport
	 * @return the list of work sessions to be exported.
	 */
	private List<WorkSession> addSilentWorkSession(List<WorkSession> workSessionsInput,
			List<WorkSession> workSessionsToExport) {
		WorkSession workSessionSilent;
		
		ThreatVipiExtender threatVipiExt = getThreatVipiExtender();
		// Requires workSessionsInput to be non-empty, because its first session's id seeds the
		// silent session.
		CPUUID silentSessionUid = workSessionsInput.get(0).getObjId();
		//create a new session
		workSessionSilent = threatVipiExt.createSilentWorkSession(silentSessionUid);

		if (workSessionSilent != null) {
			TdLog.info(STRINGS[26], new Object[] {workSessionSilent.getObjId()});
			workSessionsToExport.add(0, workSessionSilent);
		}

		// If creation returned null and workSessionsToExport is still empty, get(0) throws
		// IndexOutOfBoundsException.
		if (UpgradeConstants.ObjectsUids.IPS_SILENT_WORKSESSION_UID_FOR_EXPORT.equals(workSessionsToExport.get(0).getObjId())) {
			TdLog.info(STRINGS[27]);
			ipsDomainExportExtender.setAddedDummySilentWorkSession(true);
		}
		
		// The caller ignores this return value and keeps using workSessionsToExport, which was
		// changed in place.
		return workSessionsToExport;
	}

	/**
	 * Writes the input to the process and the input for the workSession to the output directory
	 * @param workSessionsInput
	 * @param workSessionsToExport
	 */
	private void writeIpsWorkSessionDataInput(List<WorkSession> workSessionsInput,
			List<WorkSession> workSessionsToExport) {
		// Copies the export list, so the silent session that the caller prepends afterwards does
		// not appear in the written data.
		List<WorkSession> list = new ArrayList<WorkSession>();
		for (WorkSession ws : workSessionsToExport) {
			list.add(ws);
		}
		//TODO: Fix the behavior in hybridity
		if (ipsFlowManager.getIsHybrid() && workSessionsInput.size() > 1) {
			// In hybrid mode with more than one input session, the last input session is appended;
			// for example, input A, B, C and export B give B, C.
			list.add(workSessionsInput.get(workSessionsInput.size() - 1));
		}
		
		// Two extra-data entries are exported under different keys: first the full input list with
		// this list and the output directory, then this list alone wrapped in
		// ExportedIpsWorkSessionsInput.
		TdLog.info(logger, STRINGS[53], new Object[] {workSessionsInput.size(), list.size()});
		IpsWorkSessionDataInput ipsWorkSessionData = new IpsWorkSessionDataInput(workSessionsInput, 
				list, exportRequest.getBaseOutputDir());
		exportRequest.getMigrateExtraDataSvc().exportExtraData(exportRequest.getBaseOutputDir(), ObjectsConstants.Domains.IPS_DOMAIN,
				STRINGS[52], ipsWorkSessionData);
		ExportedIpsWorkSessionsInput sessionsToKeep = new ExportedIpsWorkSessionsInput();
		sessionsToKeep.setIpsWorkSessionDataList(list);
		exportRequest.getMigrateExtraDataSvc().exportExtraData(exportRequest.getBaseOutputDir(),
				ObjectsConstants.Domains.IPS_DOMAIN, STRINGS[54], sessionsToKeep);
	}

	private static void initJoinPointStaticParts() {
		// Builds the three static join point parts from STRINGS entries; these must exist before
		// any proxy method passes them to makeJP.
		Factory factory = new Factory(STRINGS[89], IpsDomainExportHandler.class);
		overrideGetWorkSessionsPart = factory.makeSJP(STRINGS[85], factory.makeMethodSig("", STRINGS[82], STRINGS[73],
				STRINGS[78], STRINGS[72], STRINGS[80], STRINGS[75]), 116);
		getRevisionDataPart = factory.makeSJP(STRINGS[81], factory.makeMethodSig("", STRINGS[86], STRINGS[83],
				STRINGS[88], STRINGS[74], "", STRINGS[84]), 497);
		getThreatVipiExtenderPart = factory.makeSJP(STRINGS[76], factory.makeMethodSig("", STRINGS[77], STRINGS[79],
				"", "", "", STRINGS[87]), 507);
	}

	// A string of exactly one character gets an extra XOR with 0x39 before decode; empty and
	// longer strings pass through as their char array.
	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x39;
		}
		return chars;
	}

	// XORs each char in place with a key chosen by index modulo 5 from 20, 23, 3, 19 and 57; for
	// example, index 7 gives 7 % 5 = 2 and so key 3. Because XOR is its own inverse, applying the
	// same keys twice restores the input.
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 20;
					break;
				case 1:
					key = 23;
					break;
				case 2:
					key = 3;
					break;
				case 3:
					key = 19;
					break;
				default:
					key = 57;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interned, so equal results share one String instance.
		return new String(chars).intern();
	}
}
