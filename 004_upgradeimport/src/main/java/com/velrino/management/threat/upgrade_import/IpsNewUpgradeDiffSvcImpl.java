/*
 * Records, per domain and per worksession, the IPS changes seen during an upgrade import, and
 * answers whether the IPS version, profiles or overrides changed. The add methods write into a
 * two-level concurrent map keyed by domain id and then worksession id, creating an
 * IpsDiffDataPerVersion entry when none exists. The query methods read that entry back and return
 * null or false when it is missing. Deleted profiles come from the audit-log import service, not
 * from the map. A version change is found by comparing the IPS peer domain's session with the
 * previous session recorded for the revision.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.DomainManagementIsSvc;
import com.velrino.management.coresvc.GlobalDomainAssignmentSvc;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.coresvc.ngm_api.DomainNotFoundException;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.itf.AuditLogImportSvc;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgrade.objects.UpgradeEnvironmentForDomain;
import com.velrino.management.upgrade.objects.UpgradeEnvironmentForRevision;
import com.velrino.objects.anti_malware.dummy.CpmiArmadaNewProfile;
import com.velrino.objects.ips.ThreatIpsProtectionOverride;
import com.velrino.objects.threat_rulebase.ThreatBladeAssignment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;

public class IpsNewUpgradeDiffSvcImpl implements IpsNewUpgradeDiffSvc {
	private static final CPLogger logger = new CPLogger(IpsNewUpgradeDiffSvcImpl.class);
	
	private AuditLogImportSvc auditLogImportSvc;
	private GlobalDomainAssignmentSvc globalDomainAssignmentSvc;
	private DomainManagementIsSvc domainManagementIsSvc;
	private ObjectCrudSvc objectCrudSvc;
	private ServerConfiguration serverConfiguration;
	/**
	 * Outer key is the domain id and inner key is the worksession (revision) id. Entries are
	 * created only by getAndCreateIpsDiffDataPerVersion. No method here removes an entry:
	 * clearOverrides only empties an existing one.
	 */
	private ConcurrentHashMap<CPUUID, ConcurrentHashMap<CPUUID, IpsDiffDataPerVersion>> diffDataByDomainAndSession;
	
	/**
	 * Only the map is built here; the services arrive through the setters and must be set before
	 * any method that uses them is called.
	 */
	public IpsNewUpgradeDiffSvcImpl() {
		diffDataByDomainAndSession = new ConcurrentHashMap<CPUUID, ConcurrentHashMap<CPUUID,IpsDiffDataPerVersion>>();
	}
	
	public void setGlobalDomainAssignmentSvc(
			GlobalDomainAssignmentSvc globalDomainAssignmentSvc) {
		this.globalDomainAssignmentSvc = globalDomainAssignmentSvc;
	}

	public void setDomainManagementIsSvc(DomainManagementIsSvc domainManagementIsSvc) {
		this.domainManagementIsSvc = domainManagementIsSvc;
	}

	public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc){
		this.objectCrudSvc=objectCrudSvc;
	}

	public void setAuditLogImport(AuditLogImportSvc auditLogImport) {
		this.auditLogImportSvc = auditLogImport;
	}

	public void setServerConfiguration(ServerConfiguration serverConfiguration) {
		this.serverConfiguration = serverConfiguration;
	}
	
	/**
	 * Returns true only when the domain type is local or global and the server is not a
	 * multi-domain logger. A null type yields false, and an unknown domain id is rethrown as
	 * CpmGeneralException.
	 */
	@Override
	public boolean isUpgradeRelevantForAggregators(UpgradeEnvironment upgradeEnvironment) {
		CPUUID domainId = upgradeEnvironment.getCurrDomain();
		DomainType domainType = null;
		try {
			domainType = domainManagementIsSvc.getDomainTypeById(domainId);
		} catch (DomainNotFoundException e) {
			TdLog.error(logger, strings[2], domainId);
			throw new CpmGeneralException(strings[3], strings[4], e);
		}
		
		if (domainType != null) {
			//Aggregators should import ips data only from Local domain and Global domain(not multi domain)
			if ((domainType.equals(DomainType.LOCALDOMAIN) || domainType.equals(DomainType.GLOBALDOMAIN)) && !serverConfiguration.isMultiDomainLogger()) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Decided entirely by isIpsWorksessionChanged, that is, by comparing IPS peer domain sessions,
	 * not by any recorded diff data.
	 */
	@Override
	public boolean isIpsVersionChanged(UpgradeEnvironment upgradeEnvironment) {
		return isIpsWorksessionChanged(upgradeEnvironment);
	}

	/**
	 * Checks run in this order and the first hit wins: first worksession, then any profile
	 * deletion in the audit logs, then a non-empty profilesChanged list. The audit-log check does
	 * not need a diff entry, so it can return true even when nothing was recorded for this domain
	 * and session.
	 */
	@Override
	public boolean isIpsProfileChanged(UpgradeEnvironment upgradeEnvironment) {
		if (isFirstWorksession(upgradeEnvironment)) {
			//first worksession in the domain - profiles are treated as changed
			TdLog.info(strings[19]);
			return true;
		}
		
		List<CPUUID> deleteProfilesFromAuditLogs = getDeletedProfilesFromAuditLogs();
		if (CollectionUtils.isNotEmpty(deleteProfilesFromAuditLogs)) {
			TdLog.info(strings[18]);
			return true;
		}
		
		IpsDiffDataPerVersion ipsDiffDataPerVersion = getIpsDiffData(upgradeEnvironment);
		if (ipsDiffDataPerVersion == null) {
			return false;
		}
		
		if (CollectionUtils.isNotEmpty(ipsDiffDataPerVersion.getProfilesChanged())) {
			TdLog.info(strings[20]);
			return true;
		}
		
		return false;
	}

	/**
	 * True if either the changed list or the deleted list is non-empty. When nothing was recorded
	 * for the current domain and session the answer is false.
	 */
	@Override
	public boolean isIpsOverrideChanged(UpgradeEnvironment upgradeEnvironment) {
		IpsDiffDataPerVersion ipsDiffDataPerVersion = getIpsDiffData(upgradeEnvironment);
		
		if (ipsDiffDataPerVersion == null) {
			TdLog.info(strings[6]);
			return false;
		}
		
		if (CollectionUtils.isNotEmpty(ipsDiffDataPerVersion.getOverridesChanged()) || 
			CollectionUtils.isNotEmpty(ipsDiffDataPerVersion.getDeletedOverrides())) {
			int overridesChanged = ipsDiffDataPerVersion.getOverridesChanged().size();
			int delOvrrides = ipsDiffDataPerVersion.getDeletedOverrides().size();
			TdLog.info(strings[7], overridesChanged, delOvrrides);
			return true;
		}
		return false;
	}

	/**
	 * Returns null, not an empty list, when no entry exists for the current domain and session, so
	 * callers must handle null.
	 */
	@Override
	public List<ThreatIpsProtectionOverride> getDeletedOverrides(UpgradeEnvironment upgradeEnvironment) {
		IpsDiffDataPerVersion ipsDiffDataPerVersion = getIpsDiffData(upgradeEnvironment);
		if (ipsDiffDataPerVersion == null) {
			return null;
		}
		return ipsDiffDataPerVersion.getDeletedOverrides();
	}

	/**
	 * Same null-when-absent rule as getDeletedOverrides, returning the changed list instead.
	 */
	@Override
	public List<ThreatIpsProtectionOverride> getUpdatedOverrides(UpgradeEnvironment upgradeEnvironment) {
		IpsDiffDataPerVersion ipsDiffDataPerVersion = getIpsDiffData(upgradeEnvironment);
		if (ipsDiffDataPerVersion == null) {
			return null;
		}
		return ipsDiffDataPerVersion.getOverridesChanged();
	}

	/**
	 * The environment is not consulted; the list comes straight from the audit-log import service.
	 */
	@Override
	public List<CPUUID> getDeletedProfiles(UpgradeEnvironment upgradeEnvironment) {
		return getDeletedProfilesFromAuditLogs();
	}

	/**
	 * Takes the domain and worksession explicitly rather than from an environment, and returns
	 * null when no entry exists.
	 */
	@Override
	public IpsDiffDataPerVersion.IpsAgpParams getIpsAgpParams(CPUUID domainId,
			CPUUID workSession) {
		final IpsDiffDataPerVersion ipsDiffDataPerVersion = getIpsDiffData(domainId, workSession);
		if (ipsDiffDataPerVersion == null) {
			return null;
		}
		return ipsDiffDataPerVersion.getIpsAgpParams();
	}

	@Override
	public void addOverrideChange(ThreatIpsProtectionOverride override,
			UpgradeEnvironment upgradeEnvironment) {
		// Returning early here means no entry is created, so for a first worksession later
		// override queries see null and report no change.
		if (isFirstWorksession(upgradeEnvironment)) {
			//first worksession in the domain - don't need to track
			TdLog.debug(strings[23]);
			return;
		}
		addOverrideChange(override, upgradeEnvironment.getCurrDomain(), upgradeEnvironment.getCurrWorkSession());
	}

	@Override
	public void addProfileChange(CpmiArmadaNewProfile p,
			UpgradeEnvironment upgradeEnvironment) {
		// Skipping a first worksession does not lose information, because isIpsProfileChanged
		// already reports true in that case.
		if (isFirstWorksession(upgradeEnvironment)) {
			//first worksession in the domain - don't need to track
			TdLog.info(strings[5]);
			return;
		}
		addProfileChange(p, upgradeEnvironment.getCurrDomain(), upgradeEnvironment.getCurrWorkSession());

	}

	@Override
	public void addDeletedOverrides(
			List<ThreatIpsProtectionOverride> deletedOverrides,
			UpgradeEnvironment upgradeEnvironment) {
		// Unlike the single-change adders, there is no first-worksession check here, so this
		// always creates or reuses an entry.
		addDeletedOverrides(deletedOverrides, upgradeEnvironment.getCurrDomain(), upgradeEnvironment.getCurrWorkSession());
	}

	@Override
	public void clearOverrides(UpgradeEnvironment upgradeEnvironment) {
		// Delegates to the private overload, which never creates an entry.
		clearOverrides(upgradeEnvironment.getCurrDomain(), upgradeEnvironment.getCurrWorkSession());
	}
	
	/**
	 * A missing assignment counts as false. For example, a null previous and a current with manage
	 * updates enabled records the pair (false, true).
	 */
	@Override
	public void addThreatBladeAssignmentChange(ThreatBladeAssignment prevThreatBladeAssignment, ThreatBladeAssignment currThreatBladeAssignment, UpgradeEnvironment upgradeEnvironment){
		boolean previousManageIpsChange = false;
		if(prevThreatBladeAssignment != null){
			previousManageIpsChange = prevThreatBladeAssignment.isManageIpsProtectionUpdates();
		} else {
			TdLog.info(strings[17]);
		}
		boolean currentManageIpsChanged = false;
		if(currThreatBladeAssignment != null){
			currentManageIpsChanged =  currThreatBladeAssignment.isManageIpsProtectionUpdates();
		}
		addManageIpsChange(previousManageIpsChange, currentManageIpsChanged, upgradeEnvironment.getCurrDomain(), upgradeEnvironment.getCurrWorkSession());
	}
	
	/**
	 * A missing revision environment is logged as an error and treated as a first worksession,
	 * which makes profile changes report true and suppresses change tracking.
	 */
	private boolean isFirstWorksession(UpgradeEnvironment upgradeEnvironment) {
		UpgradeEnvironmentForRevision upgradeEnvironmentForRevision = upgradeEnvironment.getUpgradeEnvironmentForDomainAndRevision(
				upgradeEnvironment.getCurrDomain(), 
				upgradeEnvironment.getCurrWorkSession());
		if (upgradeEnvironmentForRevision == null) {
			//no revision environment - treated as the first worksession
			TdLog.error(strings[16], upgradeEnvironment.getCurrDomain(), upgradeEnvironment.getCurrWorkSession());
			return true;
		}
		
		return upgradeEnvironmentForRevision.isFirstWorkSession();
	}

	private IpsDiffDataPerVersion getIpsDiffData(UpgradeEnvironment upgradeEnvironment) {
		return getIpsDiffData(upgradeEnvironment.getCurrDomain(), upgradeEnvironment.getCurrWorkSession());
	}

	/**
	 * Read-only two-step lookup; returns null if either the domain map or the session entry is
	 * absent.
	 */
	private IpsDiffDataPerVersion getIpsDiffData(CPUUID domainId, CPUUID workSession) {
		ConcurrentHashMap<CPUUID, IpsDiffDataPerVersion> ipsDiffData = diffDataByDomainAndSession.get(domainId);
		if (ipsDiffData == null) {
			return null;
		}
		return ipsDiffData.get(workSession);
	}

	private List<CPUUID> getDeletedProfilesFromAuditLogs() {
		List<CPUUID> deletedProfiles = auditLogImportSvc.getDeletedObjectsByClass(CpmiArmadaNewProfile.class);
		return deletedProfiles;
	}

	/**
	 * Checks whether in the current import the IPS peer domain has a different worksession from the previous one.
	 * 
	 * @param upgradeEnvironment the current upgrade environment
	 * @return true if the IPS peer domain session differs from the previous IPS worksession
	 */
	private boolean isIpsWorksessionChanged(UpgradeEnvironment upgradeEnvironment) {
		CPUUID domainID = upgradeEnvironment.getCurrDomain();
		CPUUID sessionID = upgradeEnvironment.getCurrWorkSession();
		
		// A missing domain environment or revision environment is treated as an error and thrown,
		// not reported as "no change".
		UpgradeEnvironmentForDomain upgradeEnvironmentForDomain = upgradeEnvironment.getUpgradeEnvironmentPerDomain().get(domainID);
		if (upgradeEnvironmentForDomain == null) {
			TdLog.error(strings[11], domainID);
			throw new CpmGeneralException(strings[12], null, strings[9]);
		}
		Map<CPUUID, UpgradeEnvironmentForRevision> upgradeEnvironmentPerRevision = upgradeEnvironmentForDomain.getUpgradeEnvironmentPerRevision();
		UpgradeEnvironmentForRevision upgradeEnvironmentForRevision = upgradeEnvironmentPerRevision.get(sessionID);
		if (upgradeEnvironmentForRevision == null) {
			TdLog.error(strings[13], sessionID, domainID);
			throw new CpmGeneralException(strings[10], null, strings[14]);
		}
		
		// True only when the peer session is non-null, the previous-session map has an IPS key,
		// and the two differ. For example, peer S2 with prior {IPS: S1} gives true. A map without
		// the IPS key gives false. A key mapped to null with a non-null peer gives true, because
		// containsKey passes and equals(null) fails.
		CPUUID ipsPeerDomainSessionId = globalDomainAssignmentSvc.getPeerDomainSessionId(domainID, ObjectsConstants.Domains.IPS_DOMAIN);
		CPUUID prevWorkSessionId = upgradeEnvironmentForRevision.getPeerDomainToPrevWorkSession().get(
				ObjectsConstants.Domains.IPS_DOMAIN);
		if (ipsPeerDomainSessionId != null && 
			upgradeEnvironmentForRevision.getPeerDomainToPrevWorkSession().containsKey(ObjectsConstants.Domains.IPS_DOMAIN) && 
			!ipsPeerDomainSessionId.equals(prevWorkSessionId)) {
			TdLog.info(strings[15], ipsPeerDomainSessionId, upgradeEnvironmentForRevision.getPeerDomainToPrevWorkSession().get(ObjectsConstants.Domains.IPS_DOMAIN));
			return true;
		}
		return false;
	}
	
	///////////////////////////////////////////////////  Profile changed methods //////////////////////////////////////////
	private void addProfileChange(CpmiArmadaNewProfile p, CPUUID domainId, CPUUID revisionId) {
		// Creates the entry for this domain and revision if needed, then appends the profile.
		getAndCreateIpsDiffDataPerVersion(domainId, revisionId).addProfile(p);
		TdLog.trace(strings[22], p.getObjId());
	}

	///////////////////////////////////////////////////  Override changed methods //////////////////////////////////////////
	private void addOverrideChange(ThreatIpsProtectionOverride override, CPUUID domainId, CPUUID revisionId) {
		getAndCreateIpsDiffDataPerVersion(domainId, revisionId).addOverride(override);
		TdLog.trace(strings[24], override.getObjId());
	}

	private void addDeletedOverride(ThreatIpsProtectionOverride override, CPUUID domainId, CPUUID revisionId) {
		getAndCreateIpsDiffDataPerVersion(domainId, revisionId).addDeletedOverride(override);
		TdLog.trace(strings[25], override.getObjId());
	}
	
	private void addDeletedOverrides(List<ThreatIpsProtectionOverride> overrides, CPUUID domainId, CPUUID revisionId) {
		getAndCreateIpsDiffDataPerVersion(domainId, revisionId).addDeletedOverrides(overrides);
		TdLog.trace(strings[8], overrides.size());
	}
	
	/**
	 * Overwrites the stored pair each time, so the last call for a domain and session wins.
	 */
	private void addManageIpsChange(boolean prevManageIps, boolean nextManageIps, CPUUID domainId, CPUUID sessionId) {
		getAndCreateIpsDiffDataPerVersion(domainId, sessionId).setManageIpsChange(prevManageIps, nextManageIps);
		TdLog.info(strings[21], prevManageIps, nextManageIps);
	}
	
	/**
	 * Both lookups are read-only: with no domain map or no session entry, it logs at trace level
	 * and returns without creating anything.
	 */
	private void clearOverrides(CPUUID domainId, CPUUID revisionId) {
		ConcurrentHashMap<CPUUID, IpsDiffDataPerVersion> listOfVersions = diffDataByDomainAndSession.get(domainId);
		if (listOfVersions == null) {
			TdLog.trace(strings[1], domainId, revisionId);
			return;
		}
		
		IpsDiffDataPerVersion ipsDiffDataPerVersion = listOfVersions.get(revisionId);
		if (ipsDiffDataPerVersion == null) {
			TdLog.trace(strings[0], domainId, revisionId);
			return;
		}
		ipsDiffDataPerVersion.clearOverrides();
	}
	
	/**
	 * Double-checked creation for each of the two levels. The first get runs without the lock for
	 * speed. The repeated get under the lock keeps two threads that race on the same new domain or
	 * session from each putting a fresh map or entry, which would silently discard changes added
	 * to the losing one. Both levels lock on this instance.
	 */
	private IpsDiffDataPerVersion getAndCreateIpsDiffDataPerVersion(CPUUID domainId, CPUUID revisionId) {
		ConcurrentHashMap<CPUUID, IpsDiffDataPerVersion> listOfVersions = diffDataByDomainAndSession.get(domainId);
		if (listOfVersions == null) {
			synchronized (this) {
				listOfVersions = diffDataByDomainAndSession.get(domainId);
				if (listOfVersions == null) {
					listOfVersions = new ConcurrentHashMap<CPUUID, IpsDiffDataPerVersion>();
					diffDataByDomainAndSession.put(domainId, listOfVersions);
				}
			}
		}
		// The inner map is a ConcurrentHashMap, so this unlocked read is consistent even while
		// another thread inserts under the lock.
		IpsDiffDataPerVersion ipsDiffDataPerVersion = listOfVersions.get(revisionId);
		if (ipsDiffDataPerVersion == null) {
			synchronized (this) {
				ipsDiffDataPerVersion = listOfVersions.get(revisionId);
				if (ipsDiffDataPerVersion == null) {
					ipsDiffDataPerVersion = new IpsDiffDataPerVersion();
					listOfVersions.put(revisionId, ipsDiffDataPerVersion);
				}
			}	
		}
		return ipsDiffDataPerVersion;
	}
	
	// Encoded log and error messages
	private static final String[] strings = {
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
		decode(toChars("")),
		decode(toChars(""))
	};

	/**
	 * Only a one-character input has that character XORed with 0x4f here; longer inputs pass
	 * through unchanged and are transformed only by decode.
	 */
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x4f;
		}
		return chars;
	}

	// XORs each character with a key chosen by its position modulo 5
	private static String decode(char[] chars) {
		// Works in place on the passed array. Index 7 uses the key for 7 % 5 = 2, which is 104. A
		// one-character input is XORed twice in total, with 0x4f and then 5, which nets out to a
		// single XOR with 0x4a.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 5;
					break;
				case 1:
					key = 94;
					break;
				case 2:
					key = 104;
					break;
				case 3:
					key = 5;
					break;
				default:
					key = 79;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning returns the canonical pooled instance, so equal results across entries of the
		// table share one String.
		return new String(chars).intern();
	}

}
