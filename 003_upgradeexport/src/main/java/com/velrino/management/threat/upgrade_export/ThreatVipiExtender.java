/*
 * Supplies the threat-prevention part of an export: it finds the IPS silent package version on the
 * machine, compares it with the revision data stored for a work session, and builds a silent work
 * session and silent revision data for export. The machine version is read once from a package
 * archive on disk, cached under a per-instance lock, and reused by every method that needs it.
 * Session revision data comes from a named query run over a cursor inside a temporary read-only
 * system-admin login, after which the previous session id is restored. The silent work session is
 * a clone of the main IPS session whose domain work sessions are also cloned and repointed at it.
 * The setters must run before init, which registers this instance with the injected interface.
 */
package com.velrino.management.threat.upgrade_export;

import static com.velrino.management.objects_constants.ObjectsConstants.ObjectStoreConstants.PUBLIC_SESSION_ID;
import static com.velrino.management.upgrade.common.UpgradeConstants.ObjectsUids.IPS_SILENT_WORKSESSION_UID_FOR_EXPORT;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.dlecommon.ngm_api.ConnectionMode;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.dlecommon.ngm_api.DomainWorkSession;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants.Domains;
import com.velrino.management.threat.coresvc.IpsUpdateUtils;
import com.velrino.management.threat.upgrade_common.IpsDataFileHandler;
import com.velrino.management.threat.upgrade_common.IpsExportPackageType;
import com.velrino.management.threat.upgrade_common.IpsRevisionData;
import com.velrino.management.threat.upgrade_common.IpsRevisionDataForExport;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.VersionIndependentInterfaceExtender;
import com.velrino.management.upgrade.common.UpgradeConstants;
import com.velrino.management.upgrade.export.internal.WorkSessionUtils;
import com.velrino.objects.constants.ThreatObjectsConstants.IPSPackageType;
import com.velrino.objects.updates.IpsUpdatePackageMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class ThreatVipiExtender implements VersionIndependentInterfaceExtender {

	/**
	 * Set through setVersionIndependentInterface and used for cloning, lookups, named queries,
	 * logins and cursor handling.
	 */
	private VersionIndependentInterface vipi;
	private static final CPLogger LOG = new CPLogger(ThreatVipiExtender.class);
	/**
	 * Filled lazily under lock and never reset; if extraction throws, it stays null and the next
	 * call retries.
	 */
	private Integer cachedPkgVersion;
	/**
	 * May be left null; extraction then throws, but only when the archive holds the inner file and
	 * a real version must be read.
	 */
	private IpsUpdateUtils ipsUpdateUtils;
	/**
	 * Used only to ask whether domain work sessions are supported before cloning them.
	 */
	private WorkSessionUtils workSessionUtils;

	// encoded string table, decoded once at class load
	private static final String[] STRINGS = { decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")) };

	/**
	 * Returns the cached version, computing it on the first call. Holding lock during extraction
	 * means concurrent first callers unpack the archive only once. A later change to the package
	 * on disk is not seen by this instance.
	 */
	@Override
	public Integer getIpsSilentPkgVersionOnMachine() {

		synchronized (lock) {
			if (cachedPkgVersion == null) {
				TdLog.info(LOG, STRINGS[61]);
				cachedPkgVersion = extractIpsSilentPkgVersionOnMachine();
				return cachedPkgVersion;
			} else {
				TdLog.info(LOG, STRINGS[62]);
				return cachedPkgVersion;
			}
		}
	}

	public void setWorkSessionUtils(WorkSessionUtils workSessionUtils) {
		this.workSessionUtils = workSessionUtils;
	}

	public void setVersionIndependentInterface(VersionIndependentInterface vipi) {
		this.vipi = vipi;
	}

	public void setIpsUpdateUtils(IpsUpdateUtils ipsUpdateUtils) {
		this.ipsUpdateUtils = ipsUpdateUtils;
	}

	@Override
	public VersionIndependentInterface getVipi() {
		return vipi;
	}

	public IpsUpdateUtils getIpsUpdateUtils() {
		return ipsUpdateUtils;
	}

	/**
	 * Returns true when the version stored for the session differs from the machine's silent
	 * version and false when they match. It throws if the machine version or the session data is
	 * missing. The session data is read under a temporary system-admin login, as done in
	 * getIpsWorksessionRevisionData.
	 */
	@Override
	public boolean isMissingSilentRevisionData(CPUUID workSessionId) {
		IpsRevisionData ipsWorkSessionRevisionData;

		TdLog.info(LOG, STRINGS[57]);
		ipsWorkSessionRevisionData = getIpsWorksessionRevisionData(workSessionId);

		// After the first call, this and the comparison below both read the cached value, so the
		// archive is not reopened.
		if (getIpsSilentPkgVersionOnMachine() == null) {
			String msg = STRINGS[58];
			TdLog.error(LOG, msg);
			throw new RuntimeException(msg);
		} else if (ipsWorkSessionRevisionData == null) {
			String msg = STRINGS[59];
			TdLog.error(LOG, msg);
			throw new RuntimeException(msg);
		} else if (ipsWorkSessionRevisionData.getIpsVersion() != getIpsSilentPkgVersionOnMachine()) {
			// return true if Ips_Silent worksession has a different version on machine
			// (which means missing revision data)
			return true;
		}

		return false;
	}

	/**
	 * Clones the main IPS session and turns the clone into the silent session. Returns null if the
	 * clone is not a WorkSession. Any exception, including one from domain cloning, is wrapped in
	 * a RuntimeException.
	 */
	@Override
	public WorkSession createSilentWorkSession(CPUUID mainIpsSessionId) {
		DleObject tmpObject;
		WorkSession workSession = null;

		TdLog.info(LOG, STRINGS[14]);
		try {
			tmpObject = vipi.cloneObject(mainIpsSessionId);

			if (tmpObject instanceof WorkSession) {
				workSession = (WorkSession) tmpObject;
				// Stores the machine's silent version in the comments field as decimal text; a
				// version of 512 becomes "512".
				workSession.setComments(String.valueOf(getIpsSilentPkgVersionOnMachine()));
				workSession.setDomainId(Domains.IPS_DOMAIN);
				TdLog.info(LOG, STRINGS[12]);
				// The fixed uid has to be set before the domain cloning below, which passes
				// getObjId() as the uid the cloned domain sessions point to.
				workSession.setObjId(IPS_SILENT_WORKSESSION_UID_FOR_EXPORT);
				// Clearing the set removes the clone's links to the main session's domain work
				// sessions. The replacement may be null when domains are unsupported.
				workSession.getDomainWorkSessions().clear();
				workSession.setDomainWorkSessions(createDomainWorkSession(workSession.getObjId(), mainIpsSessionId));
			} else {
				TdLog.error(LOG, STRINGS[13]);
			}

		} catch (Exception e) {
			TdLog.error(LOG, STRINGS[11]);
			throw new RuntimeException(e);
		}

		return workSession;
	}

	/**
	 * Must run after setVersionIndependentInterface; while vipi is still null this call throws
	 * NullPointerException.
	 */
	public void init() {
		// registering this extender
		vipi.registerExtender(this);
	}

	/**
	 * Runs in a new transaction. It takes the first package map that has a package file and copies
	 * that map's version and file id. When several maps are found, only a warning is logged and
	 * the query order decides which map wins. Throws when there are no maps or when none has a
	 * file.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public IpsRevisionData getIpsRevisionData(CPUUID sessionUid) {
		IpsRevisionData ipsRevisionData;
		List<IpsUpdatePackageMap> ipsUpdatePackageMaps = getIpsUpdatePackageMapObjects(sessionUid);
		if (ipsUpdatePackageMaps != null && !CollectionUtils.isEmpty(ipsUpdatePackageMaps)) {
			if (ipsUpdatePackageMaps.size() > 1) {
				String warningMsg = String.format(STRINGS[15], sessionUid,
						ipsUpdatePackageMaps == null ? 0 : ipsUpdatePackageMaps.size());
				TdLog.warn(LOG, warningMsg);
			}

			IpsUpdatePackageMap ipsUpdatePackageMap = null;
			// Maps without a package file are skipped because the file id below is read from that
			// file.
			for (IpsUpdatePackageMap tmp : ipsUpdatePackageMaps) {
				if (tmp.getPackageFile() != null) {
					ipsUpdatePackageMap = tmp;
					break;
				}
			}
			if (ipsUpdatePackageMap != null) {
				ipsRevisionData = new IpsRevisionData();
				ipsRevisionData.setIpsVersion(ipsUpdatePackageMap.getIpsPackageVersion());
				ipsRevisionData.setIpsCPFileId(ipsUpdatePackageMap.getPackageFile().getFileId());
			} else {
				throw new RuntimeException(STRINGS[17]);
			}
		} else {
			String errMsg = String.format(STRINGS[16], sessionUid);
			TdLog.error(LOG, errMsg);
			throw new RuntimeException(errMsg);
		}

		return ipsRevisionData;
	}

	// Builds the domain work sessions of the silent work session by cloning
	// those of the main IPS work session
	private Set<DomainWorkSession> createDomainWorkSession(CPUUID silentIpsSessionUid, CPUUID mainIpsSessionId) {

		Set<DomainWorkSession> clonedDomainWorkSession;
		WorkSession mainIpsSession;

		// If the version doesn't support domains, return null
		if (!workSessionUtils.isDomainWorkSessionSupported()) {
			// Returning null here makes createSilentWorkSession set the silent session's domain
			// work sessions to null.
			TdLog.info(LOG, STRINGS[21]);
			return null;
		}

		// The main session is read again by id and not taken from the clone. The clone's set was
		// already cleared by createSilentWorkSession, so it would hit the empty-set error below.
		Object workSessionObject = getWorkSessionFromDB(mainIpsSessionId);

		if (workSessionObject instanceof WorkSession) {
			mainIpsSession = (WorkSession) workSessionObject;
		} else {
			String errorMsg = STRINGS[22];
			TdLog.error(LOG, errorMsg);
			throw new RuntimeException(errorMsg);
		}

		// A null or empty set counts as an error. When domains are supported, a main session with
		// no domain work sessions cannot produce a silent session.
		if (!org.apache.commons.collections.CollectionUtils.isEmpty(mainIpsSession.getDomainWorkSessions())) {
			// get all the UIDs of DomainWorkSessions
			Set<CPUUID> mainIpsDomainWorkSessionUIDs = getDomainWorkSessionUIds(mainIpsSession.getDomainWorkSessions());
			// clone these workSession
			clonedDomainWorkSession = cloneDomainWorkSession(silentIpsSessionUid, mainIpsDomainWorkSessionUIDs);
		} else {
			String errormsg = String.format(STRINGS[20], mainIpsSession.getObjId());
			TdLog.error(LOG, errormsg);
			throw new RuntimeException(errormsg);
		}
		return clonedDomainWorkSession;
	}

	// extract the Unique Ids of a collection of DomainWorkSession
	private Set<CPUUID> getDomainWorkSessionUIds(Set<DomainWorkSession> domainWorkSessions) {
		// The HashSet drops duplicate uids, so each domain work session is requested once.
		Set<CPUUID> mainIpsDomainWorkSessionUIDs = new HashSet<CPUUID>();

		for (DomainWorkSession domainWorkSession : domainWorkSessions) {
			mainIpsDomainWorkSessionUIDs.add(domainWorkSession.getObjId());
		}

		return mainIpsDomainWorkSessionUIDs;
	}

	// get DomainWorkSessionUids and clone them with the silent WorkSession
	// ID
	private Set<DomainWorkSession> cloneDomainWorkSession(CPUUID silentIpsSessionUid,
			Set<CPUUID> mainIpsDomainWorkSessionUIDs) {

		Set<DomainWorkSession> clonedDomainWorkSession = new HashSet<>();
		List<DomainWorkSession> domainWorkSessions;
		try {
			domainWorkSessions = vipi.getObjects(DomainWorkSession.class, mainIpsDomainWorkSessionUIDs, false);
			TdLog.info(LOG, STRINGS[49]);
		} catch (ObjectNotFoundException e) {
			TdLog.error(LOG, STRINGS[47]);
			throw new RuntimeException(e);
		}

		TdLog.info(LOG, STRINGS[50]);

		// Every fetched domain session gets a clone; a clone of the wrong type aborts the whole
		// operation rather than being skipped.
		for (DomainWorkSession domainWorkSession : domainWorkSessions) {
			DleObject clonedObject = vipi.cloneObject(domainWorkSession);
			DomainWorkSession clonedDomainWorkSessionObject;
			if (!(clonedObject instanceof DomainWorkSession)) {
				String errorMsg = STRINGS[48];
				TdLog.error(LOG, errorMsg);
				throw new RuntimeException(errorMsg);
			} else {
				clonedDomainWorkSessionObject = (DomainWorkSession) clonedObject;
			}
			TdLog.info(LOG, STRINGS[46]);
			// createUid is called on each clone before it is repointed. Apart from the two fields
			// set below, the clone keeps what cloneObject copied.
			clonedDomainWorkSessionObject.createUid();

			// change object store ID to PUBLIC
			clonedDomainWorkSessionObject.setObjectStoreSessionId(PUBLIC_SESSION_ID);

			// set local silent work session ID
			clonedDomainWorkSessionObject.setWorkSessionId(silentIpsSessionUid);
			clonedDomainWorkSession.add(clonedDomainWorkSessionObject);
		}

		return clonedDomainWorkSession;
	}

	/**
	 * Builds the export descriptor for the silent package: the fixed silent work session uid, no
	 * file path, the machine version and type SILENT. The first use may unpack the archive to
	 * learn the version.
	 */
	public IpsRevisionDataForExport createSilentRevisionData() {

		TdLog.info(LOG, STRINGS[60]);

		IpsRevisionDataForExport silentRevisionData = new IpsRevisionDataForExport();
		silentRevisionData.setWorkSessionId(UpgradeConstants.ObjectsUids.IPS_SILENT_WORKSESSION_UID_FOR_EXPORT);

		// It's a silent revision data it doesn't need a file... So set to null
		silentRevisionData.setFilePath(null);
		silentRevisionData.setIpsVersion(getIpsSilentPkgVersionOnMachine());
		silentRevisionData.setIpsPackageType(IpsExportPackageType.SILENT);

		return silentRevisionData;
	}

	/**
	 * Runs a named query by domain for the package maps of sessionUid and copies the rows from the
	 * cursor into a new list. A null cursor or zero rows only logs an error and yields an empty
	 * list, which getIpsRevisionData then turns into an exception. Whenever a cursor was returned,
	 * it is closed in finally, even if copying throws.
	 */
	@Transactional
	public List<IpsUpdatePackageMap> getIpsUpdatePackageMapObjects(CPUUID sessionUid) {

		List<IpsUpdatePackageMap> ipsUpdatePackageMapObjectsList = new ArrayList<>();
		List<IpsUpdatePackageMap> tempIpsUpdatePackageMapObjectsList;
		Iterable<IpsUpdatePackageMap> ipsUpdatePackageMapIterable = null;
		Map<String, Object> parameters = new HashMap<>();
		// The session uid is the query's only bound parameter.
		parameters.put(STRINGS[42], sessionUid);

		try {
			ipsUpdatePackageMapIterable = vipi.buildNamedQueryByDomainAndReturnCursor(IpsUpdatePackageMap.class,
					STRINGS[44], parameters, true);
			if (ipsUpdatePackageMapIterable == null || ipsUpdatePackageMapIterable.iterator() == null) {
				String errMsg = STRINGS[43];
				TdLog.error(LOG, errMsg);
			} else {
				tempIpsUpdatePackageMapObjectsList = org.codehaus.plexus.util.CollectionUtils
						.iteratorToList(ipsUpdatePackageMapIterable.iterator());
				if (CollectionUtils.isEmpty(tempIpsUpdatePackageMapObjectsList)) {
					String errMsg = STRINGS[45];
					TdLog.error(LOG, errMsg);
				} else {
					for (IpsUpdatePackageMap ipsUpdatePackageMap : tempIpsUpdatePackageMapObjectsList) {
						ipsUpdatePackageMapObjectsList.add(ipsUpdatePackageMap);
					}
				}
			}
		} finally {
			// Guarded because the query call itself may throw before any cursor exists.
			if (ipsUpdatePackageMapIterable != null) {
				vipi.closeCursor(ipsUpdatePackageMapIterable);
			}
		}
		return ipsUpdatePackageMapObjectsList;
	}

	/**
	 * Switches vipi to a read-only system-admin login on the given session to read that session's
	 * revision data, then restores the caller's session id.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	private IpsRevisionData getIpsWorksessionRevisionData(CPUUID sessionId) {
		IpsRevisionData ipsRevisionData = null;
		// Saved so the finally block can put it back whatever the login does to vipi's current
		// session.
		String currentVipiSessionId = vipi.getSessionId();
		boolean loggedIn = false;

		try {
			vipi.loginAsSystemAdminWithSession(sessionId, Domains.IPS_DOMAIN, ConnectionMode.READ_ONLY);
			// Set only after login returns, so a failed login does not lead to a logout.
			loggedIn = true;

			ipsRevisionData = getIpsRevisionData(sessionId);

		} finally {
			// The nested finally restores the saved session id even when logout throws.
			try {
				if (loggedIn) {
					vipi.logout();
				}
			} finally {
				vipi.setCurrentDleSessionId(currentVipiSessionId);
			}
		}

		return ipsRevisionData;
	}

	/**
	 * When the archive holds the expected inner file, returns the version from IpsUpdateUtils,
	 * otherwise fallbackVersion. A missing archive throws earlier in getIpsSilentPackageFile, so
	 * the fallback here only means the archive lacked the inner file.
	 */
	private Integer extractIpsSilentPkgVersionOnMachine() {
		boolean isSilentPackageExistsOnMachine;

		isSilentPackageExistsOnMachine = checkIfSilentPackageExistsOnMachine();

		if (isSilentPackageExistsOnMachine) {
			if (getIpsUpdateUtils() != null) {
				return getIpsUpdateUtils().getIPSPackageVersion(IPSPackageType.SILENT_IPS_PACKAGE);
			} else {
				// can't get IpsPackageVersion because getIpsUpdateUtils is null.
				final String errorMsg = STRINGS[18];
				TdLog.error(LOG, errorMsg);
				throw new RuntimeException(errorMsg);
			}
		} else {
			final String msg = STRINGS[19];
			TdLog.info(LOG, msg);
			return fallbackVersion;
		}
	}

	/**
	 * Gives true or false only for an archive that exists; a missing archive throws
	 * CpmGeneralException instead of returning false.
	 */
	public boolean checkIfSilentPackageExistsOnMachine() {
		File ipsSilentPackageFile;
		ipsSilentPackageFile = getIpsSilentPackageFile(STRINGS[64]);
		return isSilentPackageIncludeSilentFile(ipsSilentPackageFile);
	}

	private File getIpsSilentPackageFile(String ipsSilentFileName) {
		String mdsPath, ipsSilentPackageBasePath, ipsSilentFilePath;
		File silentPackageFile;

		// An unset variable becomes the text "null" through String.valueOf, and the path then
		// starts with that text.
		mdsPath = System.getenv(STRINGS[56]);
		// Layout is variable value, then three fixed directory names, then the file name, each
		// joined with File.separator, such as base/x/y/z/name.
		ipsSilentPackageBasePath = new StringBuilder(String.valueOf(mdsPath)).append(File.separator).append(STRINGS[51])
				.append(File.separator).append(STRINGS[52]).append(File.separator).append(STRINGS[55]).toString();
		ipsSilentFilePath = new StringBuilder(ipsSilentPackageBasePath).append(File.separator)
				.append(ipsSilentFileName).toString();

		silentPackageFile = new File(ipsSilentFilePath);

		if (!silentPackageFile.exists()) {
			TdLog.error(LOG, STRINGS[54], ipsSilentFilePath);
			throw new CpmGeneralException(STRINGS[53], "");
		}

		return silentPackageFile;
	}

	/**
	 * Unpacks the archive with IpsDataFileHandler, checks for one file in its decompressed inner
	 * directory and deletes the temporary files in finally. The two indexes pick the cleanup log
	 * messages: 8 and 5 if open throws, 0 and 4 when the file is found, 6 and 3 when it is absent.
	 */
	public boolean isSilentPackageIncludeSilentFile(File ipsSilentFile) throws CpmGeneralException {
		boolean result = false;
		// the cleanup log messages depend on how the check ended
		int deletingMsgIndex = 8;
		int deleteFailedMsgIndex = 5;
		IpsDataFileHandler ipsHandler = new IpsDataFileHandler();

		try {
			ipsHandler.open(ipsSilentFile.getAbsolutePath());
			TdLog.info(LOG, STRINGS[2], ipsSilentFile.getPath());

			File decompressedIpsGenericFile = new File(ipsHandler.getDecompressedInnerDir(), STRINGS[9]);
			if (decompressedIpsGenericFile.exists()) {
				TdLog.info(LOG, STRINGS[10], decompressedIpsGenericFile.getPath());
				result = true;
				deletingMsgIndex = 0;
				deleteFailedMsgIndex = 4;
			} else {
				TdLog.info(LOG, STRINGS[7], decompressedIpsGenericFile.getPath());
				deletingMsgIndex = 6;
				deleteFailedMsgIndex = 3;
				// Returning here still runs the finally block, so the temporary files are also
				// removed when the file is absent.
				return result;
			}

		} catch (IOException e) {
			// An IOException from opening is rethrown wrapped, after the finally block has tried
			// cleanup.
			TdLog.error(LOG, STRINGS[1], e);
			throw new RuntimeException(e);
		} finally {
			try {
				TdLog.debug(LOG, STRINGS[deletingMsgIndex], ipsHandler.getDecompressedIpsDir().getPath());
				ipsHandler.deleteTempFiles();
			} catch (Exception e) {
				// A cleanup failure is only logged. It neither changes the result nor replaces an
				// exception already on its way out.
				TdLog.error(LOG, STRINGS[deleteFailedMsgIndex], ipsHandler.getDecompressedIpsDir().getPath());
			}
		}

		return result;
	}

	/**
	 * Converts ObjectNotFoundException into an unchecked exception and keeps it as the cause.
	 */
	private DleObject getWorkSessionFromDB(CPUUID sessionId) {
		try {
			return vipi.getObject(sessionId);
		} catch (ObjectNotFoundException e) {
			String errorMsg = STRINGS[63];
			TdLog.error(LOG, errorMsg);
			throw new RuntimeException(errorMsg, e);
		}
	}

	/**
	 * A one-character input gets an extra XOR with 0x67 before decode. Because decode then applies
	 * key 56 at index 0, that character c ends up as c ^ 0x5F. Longer inputs pass through
	 * unchanged.
	 */
	private static char[] toChars(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x67;
		}
		return chars;
	}

	// XOR with a repeating five-value key
	private static String decode(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key follows index mod 5: indexes 0 to 4 use 56, 113, 76, 82 and 103, then the
			// pattern repeats, so index 7 uses 76. The passed array is changed in place and the
			// result is interned.
			switch (index % 5) {
			case 0:
				key = 56;
				break;
			case 1:
				key = 113;
				break;
			case 2:
				key = 76;
				break;
			case 3:
				key = 82;
				break;
			default:
				key = 103;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Returned when the archive lacks the inner file, and then cached just like a version read
	 * from the package.
	 */
	final Integer fallbackVersion = 635158746;
	/**
	 * Per-instance monitor guarding cachedPkgVersion. It is set during construction, before any
	 * method can run.
	 */
	private Object lock = new Object();
}
