/*
 * Chooses which install statuses of a single domain are exported. A status from another domain is
 * rejected. A status is kept if it is the latest one recorded for its target, or if it references
 * a work session in the supplied list. The latest-per-target map is filled lazily on first use by
 * one of two queries, chosen by the source server version. The usesSourceIceQuery flag records
 * which query ran, because that decides whether a status is compared by object id or by install
 * date. Imports are always rejected.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.coresvc.ngm_api.install_policy.InstallStatus;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ObjectFilter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstallStatusObjectFilter implements ObjectFilter {
	public static final String queryName = decodeString(toXorChars(""));
	private static final CPLogger logger = new CPLogger(InstallStatusObjectFilter.class);

	private VersionIndependentInterface versionInterface;
	/**
	 * Maps each target to its latest install status. The value is a CPUUID object id on the
	 * source-version path, or a Date install date on the named-query path.
	 */
	private HashMap<CPUUID, Object> lastInstallStatuses = new HashMap<>();
	private List<WorkSession> workSessions;
	private CPUUID domainId;
	/**
	 * Set only after the source-version query runs, and read by every later comparison.
	 */
	private boolean usesSourceIceQuery = false;
	private static final String[] messages = {decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")) };

	public InstallStatusObjectFilter(List<WorkSession> workSessions, VersionIndependentInterface versionInterface, CPUUID domainId) {
		this.workSessions = workSessions;
		this.versionInterface = versionInterface;
		this.domainId = domainId;
	}

	@Override
	public boolean shouldBeExported(Object object) {
		CpAssert.cpassert(object instanceof InstallStatus, messages[0], new Object[]{object.getClass()});
		InstallStatus installStatus = (InstallStatus) object;

		if (!installStatus.getDomainId().equals(domainId)) {
			return false; // install statuses of other domains are not migrated
		}
		// if install status is most updated status for domain, we want to migrate it
		if (!isLastInstallStatusForDomain(installStatus)) {
			// otherwise migrate it only if the work session it references exists in the migration data
			for (WorkSession workSession : workSessions) {
				// Matches the status's referenced work session against each supplied session by
				// object id. The first match accepts the status.
				if (workSession.getObjId().equals(installStatus.getWorkSession())) {
					TdLog.info(messages[1], installStatus.getObjId(),
							installStatus.getWorkSession());
					return true;  //migrate it
				}
			}
			return false; // we did not find a work session in the migration data that references the installStatus - don't migrate it
		}
		TdLog.info(messages[2], installStatus.getObjId(),
				installStatus.getTarget(), this.domainId);
		return true;
	}

	private boolean isLastInstallStatusForDomain(InstallStatus installStatus) {
		try {
			// Refilled only while the map is empty. A domain that yields no rows therefore
			// triggers the query again on every call.
			if (this.lastInstallStatuses == null || this.lastInstallStatuses.isEmpty()) {
				if (versionInterface.getServerVersion().equals(messages[9])) {
					fillLastInstallStatusesForDomainForSourceIce();
					usesSourceIceQuery = true;
				}
				else {
					fillLastInstallStatusesForDomain();
				}
			}
			// A target missing from the map is logged as an error and treated as not latest, which
			// sends the status to the work-session fallback.
			if (!this.lastInstallStatuses.containsKey(installStatus.getTarget())) {
				TdLog.error(logger, messages[8], installStatus.getTarget());
				return false;
			}
			if (usesSourceIceQuery) {
				// On the source-version path the stored value is the latest status id, so identity
				// is compared.
				return this.lastInstallStatuses.get(installStatus.getTarget()).equals(installStatus.getObjId());
			}
			else {
				// On the other path the stored value is a date, so a status counts as latest when
				// its install date equals the stored date.
				return this.lastInstallStatuses.get(installStatus.getTarget()).equals(installStatus.getInstallDate());
			}
		} catch (Throwable e)
		{
			TdLog.error(logger, e, messages[7]);
		}
		return false;
	}

	private void fillLastInstallStatusesForDomainForSourceIce() {
		TdLog.info(messages[14], this.domainId);

		// Builds the query text by concatenating message parts with the domain id.
		String query = new StringBuilder(messages[15]).append(this.domainId).append(messages[12]).append(messages[10]).toString();

		// Each row is expected to hold two string columns: the target id, then the latest status
		// id.
		List<Object[]> results = (List<Object[]>)this.versionInterface.query(query, new String[]{messages[16], messages[17]});
		TdLog.info(messages[11], results == null ? 0 : results.size(), this.domainId);
		// A null or empty result is logged as an error and leaves the map empty.
		if (results == null || results.size() == 0) {
			TdLog.error(logger, messages[13], this.domainId);
			return;
		}

		for(int i = 0 ; i < results.size(); i++){
			Object[] result = results.get(i);
			// Both columns are parsed with CPUUID.fromString. A malformed value throws, and
			// isLastInstallStatusForDomain catches it.
			this.lastInstallStatuses.put(CPUUID.fromString((String) result[0]), CPUUID.fromString((String) result[1]));
		}

	}


	private void fillLastInstallStatusesForDomain() {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put(messages[5], this.domainId);
		TdLog.info(messages[6], this.domainId);
		String queryID = messages[4];

		Iterable<Object[]> cursor = null;
		try {
			// Runs the named query with the domain id as its only parameter. Each row is expected
			// to hold a target CPUUID and a Date.
			cursor = this.versionInterface.buildNamedQueryByDomainAndReturnCursor(Object[].class, queryID, parameters, true);

			if (cursor!= null) {
				for (Object[] result : cursor) {
					this.lastInstallStatuses.put((CPUUID) result[0], (Date) result[1]);
				}
			}
		} finally {
			if(cursor != null){
				this.versionInterface.closeCursor(cursor);
			}
		}

		TdLog.info(messages[3], (this.lastInstallStatuses == null ? 0 : this.lastInstallStatuses.size()), this.domainId);

	}

	public boolean shouldBeImported(Object object) {
		return false;
	}

	// Decodes an obfuscated string literal
	private static char[] toXorChars(String value) {
		// A one-character input gets this extra XOR before decodeString also transforms it.
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x34;
		}
		return chars;
	}

	/**
	 * XORs each character in place with a key chosen by its index modulo 5, then interns the
	 * result.
	 */
	private static String decodeString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 52;
					break;
				case 1:
					key = 53;
					break;
				case 2:
					key = 15;
					break;
				case 3:
					key = 53;
					break;
				default:
					key = 52;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
