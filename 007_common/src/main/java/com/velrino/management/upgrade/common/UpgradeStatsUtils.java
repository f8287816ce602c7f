/*
 * Collects upgrade and migration statistics for a management server and keeps them in one shared
 * aggregate UpgradeStatsData plus one record per domain id, all held in a single map. Callers
 * inject the services through setters and then call init or setInitialMap before any collect
 * method. The collect methods then fill the aggregate phase by phase (export, verifications,
 * finalize, import), starting and stopping named stopwatches on the records. A
 * GenerateUpgradeReportTimerTask built over the same map writes the report. Machine topology lives
 * in the aggregate as a set of string maps, which the IP-change methods rewrite entry by entry.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.DiskAnalyzerUtils;
import com.velrino.management.coresvc.DleQueryRequest;
import com.velrino.management.coresvc.DleQueryResponse;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.QuerySvc;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.mgmt_blade.objects.MdBladeSettings;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.verify.UpgradeVerification;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationProvider;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.objects.ChangeMachineIp;
import com.velrino.management.upgrade.objects.ChangeMachinesIpRequest;
import com.velrino.management.upgrade.objects.UpgradeProcess;
import com.velrino.management.upgrade.objects.UpgradeStatsData;
import com.velrino.management.upgrade.objects.UpgradeStatsInputData;
import com.velrino.objects.mdsclasses.dummy.CpmiMds;
import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

public class UpgradeStatsUtils {
	
	/**
	 * 30,000 ms, which is 30 seconds.
	 */
	public static final int DEFAULT_TIMEOUT_MS = 30000;
	/**
	 * 10,000 ms, which is 10 seconds.
	 */
	public static final int SHORT_TIMEOUT_MS = 10000;
	private VersionIndependentInterface versionIndependentInterface;
	private UpgradeVerificationProvider upgradeVerificationProvider;
	private MigrateUtils migrateUtils;
	private GenerateUpgradeReportTimerTask generateReportTimerTask;
	private DomainMigrateSvc domainMigrateSvc;
	/**
	 * Name of the source machine, captured from the local-machine map before
	 * replaceWithTargetMachine overwrites that map; setMigrationTypeMessage reads it and refills
	 * it only while it is still empty.
	 */
	private String originalMachineName = "";
	/**
	 * Path spliced into the MDS_TO_MDS non-clone, non-import message in setMigrationTypeMessage;
	 * it is set only through setTarFile.
	 */
	private String tarFile = "";
	private SplitSAUtils splitSAUtils;

	public enum UpgradeStatsPhase {
		EXPORT, IMPORT;
	}

	private static final CPLogger logger = new CPLogger(UpgradeStatsUtils.class);

	/**
	 * The aggregate record for the whole machine; nearly every method reads or writes it, so it
	 * must be set by init, setInitialMap or setUpgradeStatsAllDomains first.
	 */
	private UpgradeStatsData upgradeStatsAllDomains;
	/**
	 * Domain id string to that domain's record; the aggregate itself is also stored in it under a
	 * STRINGS key by the init and report methods.
	 */
	private HashMap<String, UpgradeStatsData> upgradeStatsDataHashMap;
	private QuerySvc querySvc;
	/**
	 * Set only by generateVerificationsReport; getVerifyReportPathMessage returns an empty string
	 * while it is null or empty.
	 */
	private String currentReportPath;
	private HashMap<String, Integer> commonObjectTypes;

	/**
	 * Text table built once at class load by passing each literal through toXorChars and
	 * decodeString. Every map key, status label and log message in the class is picked by index,
	 * so entries must not be reordered, inserted or removed, or unrelated keys and messages would
	 * shift.
	 */
	private static final String[] STRINGS = {decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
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
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars(""))};

	public UpgradeStatsUtils() {
		super();
	}

	/**
	 * The caller's map becomes the working map by reference, so later puts are seen by both sides.
	 * The map must hold an entry under STRINGS[195], or getCommonObjectTypes on the null aggregate
	 * throws before the pre-init totals are computed.
	 */
	public void setInitialMap(HashMap<String, UpgradeStatsData> initialMap) {
		upgradeStatsDataHashMap = initialMap;
		upgradeStatsAllDomains = upgradeStatsDataHashMap
				.get(STRINGS[195]);
		commonObjectTypes = upgradeStatsAllDomains.getCommonObjectTypes();
		HandlePreInitData();
	}

	public UpgradeStatsData getUpgradeStatsData(String domainId) {
		// Returns null for an id that has no record; several callers rely on that null to skip
		// work.
		return upgradeStatsDataHashMap.get(domainId);
	}

	public void setUpgradeStatsData(UpgradeStatsData upgradeStats) {
		// Keyed by the record's own domain id, so a second record with the same id replaces the
		// first.
		upgradeStatsDataHashMap.put(upgradeStats.getDomainId(), upgradeStats);
	}

	public void setUpgradeStatsDataAllDomains(UpgradeStatsData upgradeStats) {
		upgradeStatsDataHashMap.put(STRINGS[114], upgradeStats);
	}

	public void setQuerySvc(QuerySvc querySvc) {
		this.querySvc = querySvc;
	}

	/**
	 * Rebuilds the aggregate totals from per-domain records that were loaded from outside rather
	 * than collected here. The entry keyed STRINGS[189] is skipped. Any exception is logged and
	 * swallowed, so totals may be only partly accumulated.
	 */
	public void HandlePreInitData() {
		try {
			for (Map.Entry<String, UpgradeStatsData> dataMap : upgradeStatsDataHashMap.entrySet()) {
				if (dataMap.getKey().equals(STRINGS[189])) {
					continue;
				}
				UpgradeStatsData upgradeStatsData = dataMap.getValue();

				// Each domain's objects, revisions and rulebase counts are handed to accumulate
				// under their own STRINGS keys, one call per domain.
				upgradeStatsAllDomains.accumulate(STRINGS[187], upgradeStatsData.getObjectsNum());
				upgradeStatsAllDomains.accumulate(STRINGS[184], upgradeStatsData.getRevisionsNum());
				upgradeStatsAllDomains.accumulate(STRINGS[186], upgradeStatsData.getRulebaseNum());
				// Worked example: with domains d1, d2, d3 and global assignments {d1, d3}, d1 and
				// d3 get 1 and d2 gets 0.
				if (upgradeStatsAllDomains.getAllGlobalAssignments().contains(upgradeStatsData.getDomainId())) {
					upgradeStatsData.setGlobalAssignedNum(1);
					upgradeStatsAllDomains.accumulate(STRINGS[188], 1);
				} else {
					upgradeStatsData.setGlobalAssignedNum(0);
				}
			}
			// Overwrites whatever the loop set with the size of the assignment collection, which
			// is 2 in the example above.
			upgradeStatsAllDomains.setGlobalAssignedNum(upgradeStatsAllDomains.getAllGlobalAssignments().size());
		} catch (Exception e) {
			TdLog.error(logger, e, STRINGS[185], e);
			e.printStackTrace();
		}
	}

	/**
	 * Repoints the recorded topology at the machine this code now runs on, which is used after
	 * import on a target machine. The IPv4 address is preferred and IPv6 is the fallback. Any
	 * failure is logged and leaves the aggregate as far as it got.
	 */
	public void replaceWithTargetMachine() {
		try {
			CpNetworkObject mdsCpNetworkObject = versionIndependentInterface.getCurrentMds();

			HashSet<HashMap<String, String>> multisiteEnv = new HashSet<>();
			HashMap<String, String> localMachinHash = new HashMap<>();

			String currentMdsIp = mdsCpNetworkObject.getIpAddress4() != null ? mdsCpNetworkObject.getIpAddress4()
					: mdsCpNetworkObject.getIpAddress6();

			TdLog.info(STRINGS[76], mdsCpNetworkObject.getName(), currentMdsIp);

			// Must run before setLocalMachine below replaces the map, otherwise the source
			// machine's name would be lost.
			originalMachineName = upgradeStatsAllDomains.getLocalMachine().get(STRINGS[81]);

			// During an SMC backup import the existing topology is kept, and only the
			// local-machine pointer is moved to the matching entry.
			if (domainMigrateSvc.isDomainDuringImportToSMCBackup()) {
				replaceEnvForSmcBackup(currentMdsIp);
				return;
			}

			localMachinHash.put(STRINGS[79],
					upgradeStatsAllDomains.getLocalMachine().get(STRINGS[71]));
			localMachinHash.put(STRINGS[75], mdsCpNetworkObject.getDisplayName());
			localMachinHash.put(STRINGS[77], mdsCpNetworkObject.getName());
			// The value is chosen by getMachineTypes, whose result depends on standalone or
			// multi-domain mode and on the object's legacy reference.
			localMachinHash.put(STRINGS[73], getMachineTypes(mdsCpNetworkObject));
			localMachinHash.put(STRINGS[80], currentMdsIp);

			upgradeStatsAllDomains.setLocalMachine(localMachinHash);
			TdLog.info(STRINGS[78], localMachinHash.get(STRINGS[72]));

			// The whole multisite environment is replaced by a set holding only this machine, so
			// the size is set to 1 to match.
			multisiteEnv.add(localMachinHash);
			upgradeStatsAllDomains.setMultisiteEnvSize(1);
			upgradeStatsAllDomains.setMultisiteEnv(multisiteEnv);

		} catch (Exception e) {
			TdLog.error(logger, e, STRINGS[74], e);
		}
	}

	/**
	 * Finds the topology entry whose STRINGS[190] value equals the current IP and makes it the
	 * local machine. If nothing matches, the local machine is left unchanged. An entry lacking
	 * that key makes equals fail with a NullPointerException, which replaceWithTargetMachine's
	 * catch logs.
	 */
	private void replaceEnvForSmcBackup(String currentMdsIp) {
		@SuppressWarnings("unchecked")
		HashSet<HashMap<String, String>> multisiteEnv = (HashSet<HashMap<String, String>>) upgradeStatsAllDomains
				.getMultisiteEnv();
		for (HashMap<String, String> envMap : multisiteEnv) {
			if (envMap.get(STRINGS[190]).equals(currentMdsIp)) {
				upgradeStatsAllDomains.setLocalMachine(envMap);
				break;
			}
		}
	}

	/**
	 * Writes the new IP into the local-machine map, then updates the topology entry that carries
	 * the same name.
	 */
	public void changeIp(String destinationIp) {

		HashMap<String, String> localMachine = upgradeStatsAllDomains.getLocalMachine();
		if (localMachine != null) {
			localMachine.put(STRINGS[178], destinationIp);
			changeIpOfEnv(localMachine.get(STRINGS[177]), destinationIp);
		} else {
			TdLog.error(STRINGS[179]);
		}
	}

	/**
	 * Finds the topology entry whose name matches and replaces its IP. If the environment or the
	 * name is null, or no entry matches, an error is logged and nothing changes.
	 */
	private void changeIpOfEnv(String destinationName, String destinationIp) {

		@SuppressWarnings("unchecked")
		HashSet<HashMap<String, String>> multisiteEnv = (HashSet<HashMap<String, String>>) upgradeStatsAllDomains
				.getMultisiteEnv();
		TdLog.info(STRINGS[123], destinationName, destinationIp);
		if (multisiteEnv == null) {
			TdLog.error(STRINGS[124]);
			return;
		}
		if (destinationName == null) {
			TdLog.error(STRINGS[121]);
			return;
		}
		for (HashMap<String, String> machine : multisiteEnv) {
			if (destinationName.equals(machine.get(STRINGS[122]))) {
				// A HashMap's hash code depends on its contents, so the entry is removed while its
				// hash is still the old one and re-added after the put. Mutating it in place would
				// leave the set unable to find it again.
				multisiteEnv.remove(machine);
				machine.put(STRINGS[120], destinationIp);
				multisiteEnv.add(machine);
				String machineName = machine.get(STRINGS[126]);
				TdLog.info(STRINGS[125], machineName, destinationIp);
				// Returning right after the set is changed keeps the loop from advancing its
				// iterator over a modified set, which would throw ConcurrentModificationException.
				return;
			}
		}
		TdLog.error(STRINGS[127]);
	}

	/**
	 * Applies each requested IP change to the topology by machine name. Only the new IPv4 address
	 * is used.
	 */
	public void changeNonLocalIpsFromChangeIpRequest(ChangeMachinesIpRequest changeMachinesIpRequest) {
		TdLog.info(STRINGS[0]);
		List<ChangeMachineIp> changeMachineIps = changeMachinesIpRequest.getChangeMachineIpList();
		for (ChangeMachineIp change : changeMachineIps) {
			changeIpOfEnv(change.getName(), change.getNewIpAddress4());
		}
	}

	/**
	 * Refreshes topology IPs from the MDS objects in the current database. A failed query yields
	 * null and ends the method quietly; other exceptions are logged.
	 */
	public void collectMultisiteDataTarget() {
		try {
			TdLog.info(STRINGS[152]);
			List<CpNetworkObject> results = getAllMdsObjectsQuery();
			if (results == null) {
				return;
			}

			for (CpNetworkObject cpNetworkObject : results) {
				String destinationIp = cpNetworkObject.getIpAddress4() != null ? cpNetworkObject.getIpAddress4()
						: cpNetworkObject.getIpAddress6();
				TdLog.info(STRINGS[151], cpNetworkObject.getName(), destinationIp);
				// Names not found in the topology are only logged by changeIpOfEnv, so extra MDS
				// objects in the database do not add entries.
				changeIpOfEnv(cpNetworkObject.getName(), destinationIp);
			}

		} catch (Exception e) {
			TdLog.error(logger, e, STRINGS[150]);
			e.printStackTrace();
		}
	}

	@Transactional
	private List<CpNetworkObject> getAllMdsObjectsQuery() {
		List<CpNetworkObject> results = null;
		DleQueryResponse queryResult = null;
		try {
			DleQueryRequest request = new DleQueryRequest(STRINGS[174]);
			queryResult = querySvc.query(request);
			TdLog.info(STRINGS[175], queryResult.getTotalCount());
		} catch (Exception e) {
			TdLog.error(logger, e, STRINGS[173]);
			e.printStackTrace();
		}
		if (queryResult != null) {
			results = queryResult.getResultList();
		}
		return results;
	}

	/**
	 * Starts a fresh aggregate and an empty per-domain map, discarding any earlier state. The
	 * aggregate is not put into the map here; later methods do that.
	 */
	public void init() {
		TdLog.info(STRINGS[110]);
		upgradeStatsAllDomains = new UpgradeStatsData();
		upgradeStatsDataHashMap = new HashMap<>();
	}

	/* top bar menu info */
	public void collectUpperBarInfo(String targetVersion, boolean isSmart1Cloud) {
		upgradeStatsAllDomains.setSourceVersion(versionIndependentInterface.getServerVersion());
		upgradeStatsAllDomains.setSourceTake(getCurrentTake());
		upgradeStatsAllDomains.setTargetVersion(targetVersion);
		upgradeStatsAllDomains.setMachineType(migrateUtils.getMachineType().getName());
		upgradeStatsAllDomains.setPrimary(
				versionIndependentInterface.isPrimaryManagement(ObjectsConstants.Domains.SYSTEM_DOMAIN));
		upgradeStatsAllDomains.setSmart1Cloud(isSmart1Cloud);
		upgradeStatsAllDomains.setCloneDomain(domainMigrateSvc.isCloneDomain());
		collectMultisiteStats();

	}

	/**
	 * Builds the topology from all network objects in the domain query. The set and its size are
	 * stored only if the loop completes. On failure the aggregate is flagged as a failed
	 * collection instead. The cursor is closed in finally whenever it was opened.
	 */
	public void collectMultisiteStats() {
		Iterable<CpNetworkObject> cpNetworkObjects = null;
		HashSet<HashMap<String, String>> multisiteEnv = new HashSet<>();

		int envSize = 0;

		try {
			cpNetworkObjects = versionIndependentInterface.buildNamedQueryByDomainAndReturnCursor(CpNetworkObject.class,
					STRINGS[97], new HashMap<>(), true);

			for (CpNetworkObject cpNetworkObject : cpNetworkObjects) {

				// In multi-domain mode, objects with no legacy reference are skipped unless their
				// server type is SMC.
				if (versionIndependentInterface.isMultiDomain() && cpNetworkObject.getLegacyObject() == null
						&& !cpNetworkObject.getMdBladeSettings().getServerType()
								.equals(MdBladeSettings.ServerType.SMC)) {
					continue;
				}
				HashMap<String, String> localMachinHash = new HashMap<>();
				// Counts every machine kept by the filter, even if two machines produce equal maps
				// that collapse into one set entry.
				envSize++;

				String currentIp = cpNetworkObject.getIpAddress4() != null ? cpNetworkObject.getIpAddress4()
						: cpNetworkObject.getIpAddress6();
				localMachinHash.put(STRINGS[100], currentIp);
				localMachinHash.put(STRINGS[103], cpNetworkObject.getDisplayName());
				localMachinHash.put(STRINGS[102], cpNetworkObject.getName());
				localMachinHash.put(STRINGS[104], getMachineTypes(cpNetworkObject));

				boolean isLocalMachine = false;
				CPUUID localMdsId = versionIndependentInterface.getCurrentLegacyMdsId();

				// Without a legacy MDS id, the local machine is found by matching the system
				// domain's IP on this MDS against the object's IPv4 or IPv6 address. Otherwise it
				// is found by comparing legacy ids.
				if (localMdsId == null) {
					CPUUID systemDomain = ObjectsConstants.Domains.SYSTEM_DOMAIN;
					String systemIp = versionIndependentInterface.getDomainIpOnCurrentMds(systemDomain);
					isLocalMachine = systemIp.equals(cpNetworkObject.getIpAddress4()) || systemIp.equals(cpNetworkObject.getIpAddress6());
				} else {
					CPUUID cpIpObjQueryId = cpNetworkObject.getLegacyObject();
					isLocalMachine = cpIpObjQueryId != null && localMdsId.equals(cpIpObjQueryId);
				}
				if (isLocalMachine) {
					// If several objects match, the last one matched becomes the local machine.
					upgradeStatsAllDomains.setLocalMachine(localMachinHash);
					TdLog.info(STRINGS[98], localMachinHash.get(STRINGS[101]));
				}

				multisiteEnv.add(localMachinHash);
			}

			upgradeStatsAllDomains.setMultisiteEnvSize(envSize);
			upgradeStatsAllDomains.setMultisiteEnv(multisiteEnv);

		} catch (Exception e) {
			TdLog.error(logger, e, STRINGS[99]);
			try {
				upgradeStatsAllDomains.setDataCollectionSucceeded(false);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			if(cpNetworkObjects!=null)
			  versionIndependentInterface.closeCursor(cpNetworkObjects);
		}
	}

	/**
	 * Chooses a machine-type label, with checks made in this order: standalone first, then
	 * multi-domain or SMC backup (by server type, then legacy reference, then the primary flag of
	 * the referenced MDS), then everything else by whether a legacy reference exists.
	 */
	private String getMachineTypes(CpNetworkObject cpNetworkObject) {

		String machineType = "";
		CPUUID legacyRef = cpNetworkObject.getLegacyObject();

		if (versionIndependentInterface.isStandalone()) {
			return STRINGS[136];
		}

		if (versionIndependentInterface.isMultiDomain() || versionIndependentInterface.isSmcBackup()) {
			// The server type's enum name is compared against a text constant, not against an enum
			// value.
			if (cpNetworkObject.getMdBladeSettings().getServerType().name()
					.equals(STRINGS[137])) {
				machineType = STRINGS[134];
			} else if (legacyRef == null) {
				machineType = STRINGS[131];
			} else {
				try {
					CpmiMds mds = versionIndependentInterface.getObject(legacyRef);
					if (mds.isCpmiPrimary()) {
						machineType = STRINGS[138];
					} else {
						machineType = STRINGS[135];
					}
				} catch (ObjectNotFoundException e) {
					TdLog.error(logger, e, STRINGS[132]);
					// the MDS object is missing: fall back to the non multi-domain label
					machineType = STRINGS[130];
				}
			}
		} else if (legacyRef == null) {
			machineType = STRINGS[133];
		} else {
			machineType = STRINGS[130];
		}
		return machineType;
	}

	/**
	 * Records the upgrade method according to migrateUtils.isCPUSE, and counts only local domains.
	 */
	public void collectMoreMenuInfo() {
		if (migrateUtils.isCPUSE()) {
			upgradeStatsAllDomains.setUpgradeMethod(STRINGS[109]);
		} else {
			upgradeStatsAllDomains.setUpgradeMethod(STRINGS[108]);
		}
		upgradeStatsAllDomains.setDomainNum(getLocalDomainsCount());
	}

	/**
	 * Counts domains whose type is LOCALDOMAIN; for example, three domains of which two are local
	 * give 2.
	 */
	public int getLocalDomainsCount() {
		List<DomainBase> allDomains = versionIndependentInterface.getAllDomains();
		int localDomainCount = 0;
		for (DomainBase domain : allDomains) {
			if (domain.getDomainType() == DomainType.LOCALDOMAIN) {
				localDomainCount++;
			}
		}
		return localDomainCount;
	}

	/* Export/Import phase specific info */
	public void collectPhaseSpecificInfo(UpgradeStatsPhase upgradeStatsPhase, String targetVersion) {
		switch (upgradeStatsPhase) {
		case EXPORT:
			upgradeStatsAllDomains.startStopWatch(UpgradeProcess.EXPORT_VERIFICATIONS);
			upgradeStatsAllDomains.setStatus(STRINGS[198]);
			ArrayList<String> domainList = getDomainsList();
			upgradeStatsAllDomains.setDomainListExport(domainList);
			DomainBase domain;

			for (String domainIdStr : domainList) {
				try {
					CPUUID domainId = CPUUID.fromString(domainIdStr);
					domain = versionIndependentInterface.getObject(domainId);
					collectInitExportDataPerDomain(domainIdStr,
							domain.getName(), targetVersion);
				} catch (ObjectNotFoundException e) {
					TdLog.warn(STRINGS[199], domainIdStr);
				}
			}
			break;

		case IMPORT:
			upgradeStatsAllDomains.startStopWatch(UpgradeProcess.IMPORT_VERIFICATIONS);
			upgradeStatsAllDomains.setStatus(STRINGS[196]);
			ArrayList<String> domainImportList = getDomainsList();
			upgradeStatsAllDomains.setDomainListImport(domainImportList);
			break;

		default:
			throw new IllegalStateException(STRINGS[197] + upgradeStatsPhase);
		}
	}

	/**
	 * Despite the variable name, this returns each domain's object id as a string, covering every
	 * domain type and not only local ones.
	 */
	public ArrayList<String> getDomainsList() {
		List<DomainBase> allDomains = versionIndependentInterface.getAllDomains();
		ArrayList<String> namesOfDomains = new ArrayList<String>();
		for (DomainBase domain : allDomains) {
			namesOfDomains.add(domain.getObjId().toString());
		}
		return namesOfDomains;
	}

	public void startRemoteVerifications() {
		upgradeStatsAllDomains.startStopWatch(UpgradeProcess.REMOTE_VERIFICATIONS);
	}

	/**
	 * Always replaces any existing record for this id with a new one, seeded with the aggregate's
	 * upgrade id, source version and take.
	 */
	public void collectInitExportDataPerDomain(String domainId, String domainName, String targetVersion) {
		UpgradeStatsData upgradeStatsData = new UpgradeStatsData();
		upgradeStatsDataHashMap.put(domainId, upgradeStatsData);
		upgradeStatsData.setUpgradeId(upgradeStatsAllDomains.getUpgradeId());
		upgradeStatsData.setSourceVersion(upgradeStatsAllDomains.getSourceVersion());
		upgradeStatsData.setSourceTake(upgradeStatsAllDomains.getSourceTake());
		upgradeStatsData.setDomainId(domainId);
		upgradeStatsData.setDomainName(domainName);
		upgradeStatsData.setTargetVersion(targetVersion);
	}

	/**
	 * Like the export variant, but it also copies the cloud flag, the clone flag and the target
	 * take onto the new record.
	 */
	public void collectInitImportDataPerDomain(String domainId, String domainName, String targetVersion) {
		UpgradeStatsData upgradeStatsData = new UpgradeStatsData();
		upgradeStatsDataHashMap.put(domainId, upgradeStatsData);
		upgradeStatsData.setUpgradeId(upgradeStatsAllDomains.getUpgradeId());
		upgradeStatsData.setSourceVersion(upgradeStatsAllDomains.getSourceVersion());
		upgradeStatsData.setSourceTake(upgradeStatsAllDomains.getSourceTake());
		upgradeStatsData.setSmart1Cloud(upgradeStatsAllDomains.isSmart1Cloud());
		upgradeStatsData.setCloneDomain(domainMigrateSvc.isCloneDomain());
		upgradeStatsData.setDomainId(domainId);
		upgradeStatsData.setDomainName(domainName);
		upgradeStatsData.setTargetVersion(targetVersion);
		upgradeStatsData.setTargetTake(upgradeStatsAllDomains.getTargetTake());
	}

	@Transactional
	public void initVerificationsReport(String targetVersion, boolean isStandAloneVerify, boolean isSmart1Cloud) {
		try {
			generateReportTimerTask = new GenerateUpgradeReportTimerTask(upgradeStatsDataHashMap,
					migrateUtils.getUpgradeToolsPath(targetVersion), targetVersion);
			upgradeStatsDataHashMap.put(STRINGS[105], upgradeStatsAllDomains);
			upgradeStatsAllDomains.setStandaloneVerify(isStandAloneVerify);
			collectUpperBarInfo(targetVersion, isSmart1Cloud);
			collectMoreMenuInfo();
			collectPhaseSpecificInfo(UpgradeStatsPhase.EXPORT, targetVersion);
			TdLog.info(STRINGS[107], upgradeStatsAllDomains.toString());
		} catch (Exception e) {
			e.printStackTrace();
			TdLog.error(logger, e, STRINGS[106], e.toString());
			try {
				upgradeStatsAllDomains.setDataCollectionSucceeded(false);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Closes the stopwatch of the finished step and records its status. EXPORT and IMPORT
	 * verifications also capture the current verification list; REMOTE verifications record only
	 * the success string.
	 */
	public void collectPostActionData(UpgradeProcess upgradeProcess, String status, String isActionSucceeded) {
		upgradeStatsAllDomains.endStopWatch(upgradeProcess);
		upgradeStatsAllDomains.setStatus(status);

		if (upgradeProcess.equals(UpgradeProcess.EXPORT_VERIFICATIONS)) {
			upgradeStatsAllDomains.setExportVerificationsSucceeded(isActionSucceeded);
			upgradeStatsAllDomains.setExportVerificationsList(generateVerificationsList());
		}
		if (upgradeProcess.equals(UpgradeProcess.IMPORT_VERIFICATIONS)) {
			upgradeStatsAllDomains.setImportVerificationsSucceeded(isActionSucceeded);
			upgradeStatsAllDomains.setImportVerificationsList(generateVerificationsList());
		}
		if (upgradeProcess.equals(UpgradeProcess.REMOTE_VERIFICATIONS)) {
			upgradeStatsAllDomains.setRemoteVerificationsSucceeded(isActionSucceeded);
		}
	}

	/**
	 * Stores the returned path so the later report-path messages can point to it. Nothing happens
	 * if no report task exists.
	 */
	public void generateVerificationsReport() {
		TdLog.info(STRINGS[119], upgradeStatsAllDomains.toString());
		if (generateReportTimerTask != null) {
			currentReportPath = generateReportTimerTask.generateUpgradeReport();
		}
	}

	/**
	 * Builds one map per verification, in the order blocking, warning, then info, each group
	 * carrying its own status label. The message is looked up by display name and is null when the
	 * provider has none. The verification's simple class name fills the fourth field.
	 */
	private ArrayList<HashMap<String, String>> generateVerificationsList() {
		ArrayList<HashMap<String, String>> verificationsMap = new ArrayList<HashMap<String, String>>();
		List<UpgradeVerification> verifications;

		verifications = upgradeVerificationProvider.getAllBlockingVerifications();
		for (UpgradeVerification verification : verifications)
			verificationsMap.add(createUpgradeVerificationMap(verification.getDisplayName(),
					STRINGS[2],
					upgradeVerificationProvider.getVerificationNameToMessage().get(verification.getDisplayName()),
					verification.getClass().getSimpleName()));

		verifications = upgradeVerificationProvider.getAllWarningVerifications();
		for (UpgradeVerification verification : verifications)
			verificationsMap.add(createUpgradeVerificationMap(verification.getDisplayName(),
					STRINGS[3],
					upgradeVerificationProvider.getVerificationNameToMessage().get(verification.getDisplayName()),
					verification.getClass().getSimpleName()));

		verifications = upgradeVerificationProvider.getAllInfoVerifications();
		for (UpgradeVerification verification : verifications)
			verificationsMap.add(createUpgradeVerificationMap(verification.getDisplayName(),
					STRINGS[1],
					upgradeVerificationProvider.getVerificationNameToMessage().get(verification.getDisplayName()),
					verification.getClass().getSimpleName()));

		return verificationsMap;
	}

	/**
	 * The fourth argument is stored under STRINGS[115]; generateVerificationsList passes the
	 * verification class's simple name there.
	 */
	public HashMap<String, String> createUpgradeVerificationMap(String name, String status, String message,
			String remediationMessage) {
		HashMap<String, String> verificationMap = new HashMap<String, String>();
		verificationMap.put(STRINGS[118], name);
		verificationMap.put(STRINGS[116], status);
		verificationMap.put(STRINGS[117], message);
		verificationMap.put(STRINGS[115], remediationMessage);
		return verificationMap;
	}

	@Transactional
	public void collectInitUpgradeData(String targetVersion, boolean isSmart1Cloud) {
		try {
			upgradeStatsAllDomains.setDebugLogsPath(STRINGS[168]);
			upgradeStatsAllDomains.startStopWatch(UpgradeProcess.EXPORT);
			upgradeStatsAllDomains.setUpgradeId(CPUUID.randomCPUUID().toString());
			upgradeStatsAllDomains.setSourceVersion(versionIndependentInterface.getServerVersion());
			upgradeStatsAllDomains.setSourceTake(getCurrentTake());
			upgradeStatsAllDomains.setDiskSpace(DiskAnalyzerUtils.getDiskSpace(), STRINGS[165]);
			upgradeStatsAllDomains.setStatus(STRINGS[164]);
			upgradeStatsAllDomains.setPrimary(
					versionIndependentInterface.isPrimaryManagement(ObjectsConstants.Domains.SYSTEM_DOMAIN));
			upgradeStatsAllDomains.setSmart1Cloud(isSmart1Cloud);
			upgradeStatsAllDomains.setCloneDomain(domainMigrateSvc.isCloneDomain());

			// The upgrade id comes from either a system property or an environment variable,
			// depending on whether the system property STRINGS[158] is set. A non-empty value
			// replaces the random id assigned earlier; otherwise a new random id is generated.
			String upgradeId = System.getProperty(STRINGS[158]) == null
					? System.getenv(STRINGS[166])
					: System.getProperty(STRINGS[169]);
			if (upgradeId != null && !upgradeId.isEmpty()) {
				upgradeStatsAllDomains.setUpgradeId(upgradeId);
				TdLog.info(STRINGS[160] + upgradeId);
			} else {
				upgradeStatsAllDomains.setUpgradeId(CPUUID.randomCPUUID().toString());
			}

			// A run is full only when no export-domain task is in progress and no migrate-to
			// domain is set.
			boolean isFullUpgrade = !domainMigrateSvc.isDuringExportDomainTask()
					&& domainMigrateSvc.getDomainIdMigrateTo() == null;

			upgradeStatsAllDomains.setFullUpgrade(isFullUpgrade);
			upgradeStatsAllDomains.setTargetVersion(targetVersion);

			upgradeStatsAllDomains.setUpgradeMethod(migrateUtils.isCPUSE() ? STRINGS[161]
					: STRINGS[167]);
			String targetVersionFullPath = migrateUtils.getUpgradeToolsPath(targetVersion);
			upgradeStatsAllDomains.collectUpgradeToolsBuildNum(targetVersionFullPath, false);
			collectMultisiteStats();
			// Must follow the settings of upgrade method, versions and full-upgrade flag, because
			// isMigration reads all of them. The target take is not set here, so a full upgrade
			// yields false at the target-take check.
			upgradeStatsAllDomains.setMigration(isMigration());

			upgradeStatsDataHashMap.put(STRINGS[162], upgradeStatsAllDomains);
			initGenerateUpgradeReportTimerTask(targetVersion);
			// The task is created only if none exists yet, so a task made earlier by
			// initVerificationsReport is kept.
			if (generateReportTimerTask != null)
				generateReportTimerTask.generateUpgradeReport();

			TdLog.info(STRINGS[163], upgradeStatsAllDomains.toString());

		} catch (Exception e) {
			e.printStackTrace();
			TdLog.error(logger, e, STRINGS[159], e.toString());
			try {
				upgradeStatsAllDomains.setDataCollectionSucceeded(false);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * The checks run in order. A STRINGS[53] upgrade method gives false. Differing source and
	 * target versions give false. A partial upgrade gives true. A full upgrade gives true only
	 * when the target take is non-zero and equal to the source take. For example, versions V and
	 * V, full upgrade, takes 5 and 5 give true; takes 5 and 0 give false.
	 */
	public boolean isMigration() {
		if (upgradeStatsAllDomains.getUpgradeMethod().equals(STRINGS[53]))
			return false;

		if (!upgradeStatsAllDomains.getSourceVersion().equals(upgradeStatsAllDomains.getTargetVersion()))
			return false;

		if (!upgradeStatsAllDomains.isFullUpgrade())
			return true;

		if (upgradeStatsAllDomains.getTargetTake() == 0)
			return false;

		if (upgradeStatsAllDomains.getTargetTake() != upgradeStatsAllDomains.getSourceTake())
			return false;

		return true;
	}

	/**
	 * Creates the task lazily, only when the working map exists and no task has been made yet.
	 */
	public void initGenerateUpgradeReportTimerTask(String targetVersion) {
		if (upgradeStatsDataHashMap != null && generateReportTimerTask == null)
			generateReportTimerTask = new GenerateUpgradeReportTimerTask(upgradeStatsDataHashMap,
					migrateUtils.getUpgradeToolsPath(targetVersion), targetVersion);
	}

	/**
	 * Ends the EXPORT stopwatch on the live aggregate and stamps the result. It writes the report
	 * if a task exists and hands the statistics to the diagnostics handler. The returned path is
	 * null when no report task exists.
	 */
	public String collectUpgradeDataAfterExport(boolean succeeded, UpgradeCpdiagHandler upgradeCPDIAGHandler) {
		String upgradeStatsReportPath = null;

		createUpgradeExportStatus(succeeded, upgradeStatsAllDomains);

		if (upgradeStatsAllDomains != null) {
			if (generateReportTimerTask != null) {
				upgradeStatsReportPath = generateReportTimerTask.generateUpgradeReport();
				TdLog.info(STRINGS[176], upgradeStatsReportPath);
			}

			upgradeCPDIAGHandler.UpgradeStatsToCPDiag(UpgradeCpdiagHandler.Phase.EXPORT);
		}
		return upgradeStatsReportPath;
	}

	/**
	 * Folds the class frequencies into the common object types and clears them. It then stamps the
	 * export result on a new UpgradeStatsData built from the aggregate, and exports that instance
	 * as extra data under STRINGS[183].
	 */
	public void createUpgradeStatisticsExtraData(boolean succeeded, String exportDirectoryStr,
			MigrateExtraDataSvc migrateExtraDataSvc) {
		if (upgradeStatsAllDomains.getAllClassesAndFrequencies() != null) {
			sumClasses();
		}

		UpgradeStatsData exportedUpgradeStatsAllDomain = new UpgradeStatsData(upgradeStatsAllDomains);

		createUpgradeExportStatus(succeeded, exportedUpgradeStatsAllDomain);
		if (upgradeStatsAllDomains != null) {
			migrateExtraDataSvc.exportExtraData(exportDirectoryStr, null, STRINGS[183],
					new UpgradeStatsInputData(exportedUpgradeStatsAllDomain));
		}
	}

	/**
	 * Null-safe; the same stamping is used for the live aggregate and for the exported one.
	 */
	private void createUpgradeExportStatus(boolean succeeded,
			UpgradeStatsData exportedUpgradeStatsAllDomains) {
		if (exportedUpgradeStatsAllDomains != null) {
			exportedUpgradeStatsAllDomains.endStopWatch(UpgradeProcess.EXPORT);
			exportedUpgradeStatsAllDomains.setExportSucceeded(succeeded);
			exportedUpgradeStatsAllDomains.setStatus(STRINGS[85]);
		}
	}

	/**
	 * Opens the post-upgrade export step and writes the report so the in-progress status is
	 * visible. finishFinalizeExport closes the step.
	 */
	public void startFinalizeExport() {
		if (upgradeStatsAllDomains != null) {
			upgradeStatsAllDomains.setDescription(STRINGS[113]);
			upgradeStatsAllDomains.setExportPostUpgradeStatus(STRINGS[111]);
			upgradeStatsAllDomains.startStopWatch(UpgradeProcess.EXPORT_POST_UPGRADE);
			TdLog.info(logger, STRINGS[112]);
		}
		if (generateReportTimerTask != null)
			generateReportTimerTask.generateUpgradeReport();
	}

	/**
	 * Ends the post-upgrade stopwatch, records one of two status labels, and logs the measured
	 * duration. No report is written here.
	 */
	public void finishFinalizeExport(boolean isFinalizeExportSuccess) {
		if (upgradeStatsAllDomains != null) {
			upgradeStatsAllDomains.endStopWatch(UpgradeProcess.EXPORT_POST_UPGRADE);
			String status = isFinalizeExportSuccess ? STRINGS[181]
					: STRINGS[182];
			upgradeStatsAllDomains.setExportPostUpgradeStatus(status);
			TdLog.info(logger, STRINGS[180],
					upgradeStatsAllDomains.getExportPostUpgradeDuration());
		}
	}

	/**
	 * Walks the class frequencies, offering every class with a positive count to the
	 * common-object-types table. The smallest kept entry is carried from one call to the next; it
	 * starts as a null key with value -1, so the first class always gets in.
	 */
	private void sumClasses() {

		HashMap<String, Integer> allClassesAndFrequencies = upgradeStatsAllDomains.getAllClassesAndFrequencies();
		Map.Entry<String, Integer> smallestClassMap = new HashMap.SimpleEntry<>(null, -1);

		for (String className : allClassesAndFrequencies.keySet()) {
			Integer frequency = allClassesAndFrequencies.get(className);
			if (frequency > 0) { // if class is appropriate for sumClasses() functionality
				smallestClassMap = addClassToCommonObjectTypes(className, frequency, smallestClassMap);
			}
		}

		// Emptying the frequencies makes a repeated call add nothing twice.
		upgradeStatsAllDomains.setAllClassesAndFrequencies(new HashMap<>());

	}

	/**
	 * Keeps the most frequent classes in the aggregate's common object types. A class is skipped
	 * when its count is no more than the current smallest and the table already holds ten or more
	 * entries. After an insert pushes the size past ten, the key of the smallest entry passed in
	 * is removed, and a rescan finds the new smallest. For example, with ten entries whose minimum
	 * is A=3, B=7 is added, A is removed, and the next minimum is returned; C=2 would be skipped.
	 */
	private Map.Entry<String, Integer> addClassToCommonObjectTypes(String className, Integer frequency,
			Map.Entry<String, Integer> smallestClassMap) {
		HashMap<String, Integer> commonObjectTypes = upgradeStatsAllDomains.getCommonObjectTypes();
		if (frequency <= smallestClassMap.getValue() && commonObjectTypes.size() >= 10) {
			return smallestClassMap;
		}
		// A class name already in the table is overwritten in place, so the size does not grow.
		commonObjectTypes.put(className, frequency);

		if (commonObjectTypes.size() > 10) {
			commonObjectTypes.remove(smallestClassMap.getKey());
		}

		Map.Entry<String, Integer> smallest = null;

		for (Map.Entry<String, Integer> entry : commonObjectTypes.entrySet()) {
			if (smallest == null || entry.getValue() < smallest.getValue()) {
				smallest = entry;
			}

		}
		return smallest;

	}

	/**
	 * Registers the given record under the domain id and fills it from the aggregate and the
	 * arguments. It then sets both machine-type labels and starts the domain's EXPORT stopwatch.
	 * It does nothing when no aggregate exists.
	 */
	public void collectInitExportStatsPerDomain(String targetVersion, CPUUID localDomainId, String migrateToDomainName,
			UpgradeStatsData upgradeStatsData, String cmdLineArguments, boolean upgradeRevisionsFlag) {
		if (upgradeStatsAllDomains == null) {
			return;
		}

		upgradeStatsDataHashMap.put(localDomainId.toString(), upgradeStatsData);

		upgradeStatsData.setUpgradeId(upgradeStatsAllDomains.getUpgradeId());
		upgradeStatsData.setSourceVersion(upgradeStatsAllDomains.getSourceVersion());
		upgradeStatsData.setSourceTake(upgradeStatsAllDomains.getSourceTake());
		upgradeStatsData.setSmart1Cloud(upgradeStatsAllDomains.isSmart1Cloud());
		upgradeStatsData.setCloneDomain(domainMigrateSvc.isCloneDomain());

		upgradeStatsData.setStatus(STRINGS[142]);
		upgradeStatsData.setDomainId(localDomainId.toString());
		upgradeStatsData.setDomainName(migrateToDomainName);
		upgradeStatsData.setTargetVersion(targetVersion);
		upgradeStatsData.setMigrateArgs(cmdLineArguments);
		// The flag is stored inverted; createUpgradeStatsForMigratedDomain passes the negated
		// source value, so the two negations carry the source's setting across unchanged.
		upgradeStatsData.setUpgradeRevisions(!upgradeRevisionsFlag);
		upgradeStatsData.setFullUpgrade(upgradeStatsAllDomains.isFullUpgrade());
		upgradeStatsData.setMigration(upgradeStatsData.isMigration());
		upgradeStatsData.setUpgradeMethod(upgradeStatsAllDomains.getUpgradeMethod());

		// Machine-type labels by mode: standalone; multi-domain, split by log server or not;
		// otherwise split by log server or not. Each branch sets both the per-domain label and the
		// aggregate label.
		if (versionIndependentInterface.isStandalone()) {
			upgradeStatsData.setMachineType(STRINGS[143]);
			upgradeStatsAllDomains.setMachineType(STRINGS[148]);
		} else if (versionIndependentInterface.isMultiDomain()) {
			if (versionIndependentInterface.isMultiDomainLogServer()) {
				upgradeStatsData.setMachineType(STRINGS[145]);
				upgradeStatsAllDomains.setMachineType(STRINGS[139]);
			} else {
				upgradeStatsData.setMachineType(STRINGS[144]);
				upgradeStatsAllDomains.setMachineType(STRINGS[149]);
			}

		} else {
			if (versionIndependentInterface.isLogServer()) {
				upgradeStatsData.setMachineType(STRINGS[147]);
				upgradeStatsAllDomains.setMachineType(STRINGS[140]);
			} else {
				upgradeStatsData.setMachineType(STRINGS[146]);
				upgradeStatsAllDomains.setMachineType(STRINGS[141]);
			}
		}

		upgradeStatsAllDomains.setMigrateArgs(cmdLineArguments);
		upgradeStatsData.startStopWatch(UpgradeProcess.EXPORT);

		if (generateReportTimerTask != null)
			generateReportTimerTask.generateUpgradeReport();
	}

	/**
	 * Works out under which domain id an import's statistics live, and returns the given id unless
	 * a migration redirects it. Because && binds tighter than ||, the redirect happens when the
	 * target equals the migrate-from id, or when it is a clone whose target equals the migrate-to
	 * id.
	 */
	public CPUUID handleImportDomainListForDomainMigrations(CPUUID domainIdMigrationTo, boolean isSAtoAnyOp) {

		CPUUID localDomainId = domainIdMigrationTo;
		String migrationMachineType = isSAtoAnyOp ? STRINGS[156]
				: STRINGS[157];
		String migrationDomainType = isSAtoAnyOp ? STRINGS[153] : STRINGS[154];
		CPUUID domainId = domainMigrateSvc.getDomainIdMigrateFrom();

		if (domainId != null) {
			if (domainIdMigrationTo.equals(domainId) || domainMigrateSvc.isCloneDomain()
					&& domainIdMigrationTo.equals(domainMigrateSvc.getDomainIdMigrateTo())) {
				localDomainId = domainMigrateSvc.getDomainIdMigrateTo();
				createUpgradeStatsForMigratedDomain(migrationDomainType);
			}

			// Only an existing record is updated; it gets the aggregate's target take.
			UpgradeStatsData upgradeStatsData = getUpgradeStatsData(localDomainId.toString());
			if (upgradeStatsData != null) {
				upgradeStatsData.setTargetTake(upgradeStatsAllDomains.getTargetTake());
				// For SMC_TO_MDS and MDS_TO_SMC operations, the per-domain machine type is
				// replaced by the label chosen from isSAtoAnyOp.
				if (DomainMigrateSvc.MigrateOperation.SMC_TO_MDS.equals(domainMigrateSvc.getMigrateTaskOperation())
						|| DomainMigrateSvc.MigrateOperation.MDS_TO_SMC
								.equals(domainMigrateSvc.getMigrateTaskOperation())) {
					TdLog.info(
							STRINGS[155],
							migrationMachineType, domainMigrateSvc.getMigrateTaskOperation());
					upgradeStatsData.setMachineType(migrationMachineType);
				}
			}
		}
		return localDomainId;
	}

	/* Migration Type */
	public void setMigrationTypeMessage(String operation, boolean isSingleDomainOperation, boolean forceHeader) {

		if (upgradeStatsAllDomains == null || Strings.isNullOrEmpty(operation)) {
			return;
		}

		if (Strings.isNullOrEmpty(operation)) {
			return;
		}

		TdLog.info(STRINGS[41], upgradeStatsAllDomains.getMigrationType());
		if (!Strings.isNullOrEmpty(upgradeStatsAllDomains.getMigrationType()) && !forceHeader) {
			return;
		}

		String domainNameTarget = domainMigrateSvc.getDomainNameMigrateTo();
		String destinationMachine = upgradeStatsAllDomains.getLocalMachine()
				.get(STRINGS[23]);
		String destinationIP = domainMigrateSvc.getServerIpToMigrate();

		String bulletsSpace = STRINGS[24];
		String msgPartMachine = STRINGS[36];
		String msgPartSrc = STRINGS[51];
		String msgPartSplit = STRINGS[38];
		String msgPartNewGw = STRINGS[48];

		// For a single-domain operation the source name is the migrate-from domain's name;
		// otherwise it is the target name.
		String domainNameSource = isSingleDomainOperation ? domainMigrateSvc.getDomainNameMigrateFrom()
				: domainNameTarget;
		// Falls back to the current local machine's name only when replaceWithTargetMachine did
		// not capture the original name first.
		if (Strings.isNullOrEmpty(originalMachineName)) {
			originalMachineName = upgradeStatsAllDomains.getLocalMachine()
					.get(STRINGS[45]);
		}

		String result = "";

		// Single-domain operations add domain-name parts to the text, while the other operations
		// add the destination IP parts instead.
		if (operation.equals(DomainMigrateSvc.MigrateOperation.MDS_TO_MDS.toString())) {
			if (domainMigrateSvc.isCloneDomain()) {
				if (domainMigrateSvc.isImportOnExportMachine()) {
					result = STRINGS[11] + domainNameSource
							+ STRINGS[49] + domainNameTarget
							+ STRINGS[52] + destinationIP;
				} else {
					result = STRINGS[50] + domainNameSource
							+ STRINGS[17] + msgPartSrc + originalMachineName
							+ STRINGS[13] + domainNameTarget
							+ STRINGS[31] + destinationIP + STRINGS[19] + msgPartSrc
							+ destinationMachine;
				}
			} else if (domainMigrateSvc.isDuringDomainImportToMds()) {
				result = bulletsSpace + STRINGS[34] + domainNameSource
						+ STRINGS[12] + (isSingleDomainOperation ? "" : STRINGS[44] + destinationIP + STRINGS[27])
						+ STRINGS[32] + msgPartSrc + originalMachineName +

						STRINGS[35] + (isSingleDomainOperation
								? "" + domainNameTarget + STRINGS[28] + destinationIP + STRINGS[16]
								: "")
						+ msgPartSrc + destinationMachine;
			} else {
				result = STRINGS[47] + domainNameSource
						+ STRINGS[6]
						+ (isSingleDomainOperation ? "" : STRINGS[26] + destinationIP + STRINGS[22])
						+ STRINGS[25] + tarFile

						+ (isSingleDomainOperation
								? STRINGS[37] + domainNameTarget
										+ STRINGS[42] + destinationIP
								: "");
			}
		} else if (operation.equals(DomainMigrateSvc.MigrateOperation.SMC_TO_MDS.toString())) {

			String msgByTarget = "";
			if (domainMigrateSvc.isCloneDomain()) {
				msgByTarget = STRINGS[15] + msgPartMachine + originalMachineName;
			} else {
				msgByTarget = bulletsSpace + msgPartMachine + originalMachineName;
			}

			result = msgByTarget +
					STRINGS[14] + domainNameTarget + STRINGS[9] + destinationIP
					+ STRINGS[29] + msgPartSrc + destinationMachine;

		} else if (operation.equals(DomainMigrateSvc.MigrateOperation.MDS_TO_SMC.toString())) {

			if (domainMigrateSvc.isDomainDuringImportToSMCBackup()) {
				result = STRINGS[4] + destinationMachine
						+ STRINGS[46] + domainMigrateSvc.getDomainNameMigrateFrom()
						+ STRINGS[5] + msgPartSrc + originalMachineName;
			} else {
				String msgByTarget = bulletsSpace
						+ STRINGS[20] + domainNameSource + STRINGS[30]
						+ msgPartSrc + originalMachineName
						+ STRINGS[18] + msgPartMachine + destinationMachine;
				result = msgByTarget;
			}
		} else if (operation.equals(SplitSAUtils.SaSplitOperation.SA_TO_SMC.toString())) {
			// Both split operations take the new gateway name from splitSAUtils, so it must be set
			// before these operations are handled.
			result = bulletsSpace + msgPartSplit + originalMachineName
					+ STRINGS[39] + msgPartMachine + destinationMachine + STRINGS[21]
					+ msgPartNewGw + splitSAUtils.getNewGwName();
		} else if (operation.equals(SplitSAUtils.SaSplitOperation.SA_TO_MDS.toString())) {
			result = bulletsSpace + msgPartSplit + originalMachineName
					+ STRINGS[43] + domainNameTarget +
					STRINGS[40] + destinationIP + STRINGS[10] + msgPartSrc + destinationMachine
					+ STRINGS[8] + msgPartNewGw + splitSAUtils.getNewGwName();
		}

		// An operation that matches no branch leaves the result empty, and that empty text is
		// still stored below, replacing any earlier summary when forced.
		if (!result.isEmpty()) result += STRINGS[33];

		if (!result.isEmpty()) TdLog.info(STRINGS[7], result);
		upgradeStatsAllDomains.setMigrationType(result);
	}

	/**
	 * Creates or renames the statistics for a migrated domain. If either id is missing or the
	 * source has no record, it does nothing. It then sets the migration summary without forcing,
	 * the primary flag and the given machine type.
	 */
	public void createUpgradeStatsForMigratedDomain(String migrationDomainType) {
		CPUUID domainIdMigrateFrom = domainMigrateSvc.getDomainIdMigrateFrom();
		CPUUID domainIdMigrateTo = domainMigrateSvc.getDomainIdMigrateTo();
		if (domainIdMigrateTo == null || domainIdMigrateFrom == null) {
			return;
		}
		boolean isSingleDomainMigrationOperation = false;
		String target = domainMigrateSvc.getDomainNameMigrateTo();

		UpgradeStatsData sourceUpgradeStatsData = getUpgradeStatsData(domainIdMigrateFrom.toString());

		if (sourceUpgradeStatsData == null) {
			return;
		}

		// With different ids, a new target record is created and filled. Note that
		// collectInitExportStatsPerDomain starts that record's EXPORT stopwatch and may write a
		// report. The source's object count is copied across.
		if (domainIdMigrateTo != null && !domainIdMigrateTo.equals(domainIdMigrateFrom)) { // two different domains ids
			TdLog.info(STRINGS[128],
					domainIdMigrateTo);
			isSingleDomainMigrationOperation = true;
			// create the new upgrade statistics:
			collectInitImportDataPerDomain(domainIdMigrateTo.toString(), target, upgradeStatsAllDomains.getTargetVersion());
			UpgradeStatsData targetStatistics = getUpgradeStatsData(domainIdMigrateTo.toString());
			if (targetStatistics != null) {
				collectInitExportStatsPerDomain(sourceUpgradeStatsData.getTargetVersion(), domainIdMigrateTo,
						domainMigrateSvc.getDomainNameMigrateTo(), targetStatistics,
						sourceUpgradeStatsData.getMigrateArgs(), !sourceUpgradeStatsData.isUpgradeRevisions());
				targetStatistics.setObjectsNum(sourceUpgradeStatsData.getObjectsNum());
			}

		} else if (target != null && !target.equals(domainMigrateSvc.getDomainNameMigrateFrom())) {
			// the same domain id, but with a different name
			TdLog.info(
					STRINGS[129],
					target, domainIdMigrateTo);
			isSingleDomainMigrationOperation = true;
			sourceUpgradeStatsData.setDomainName(domainMigrateSvc.getDomainNameMigrateTo());
		}

		setMigrationTypeMessage(domainMigrateSvc.getMigrateTaskOperation().toString(), isSingleDomainMigrationOperation,
				false);
		upgradeStatsAllDomains.setPrimary(
				versionIndependentInterface.isPrimaryManagement(ObjectsConstants.Domains.SYSTEM_DOMAIN));
		upgradeStatsAllDomains.setMachineType(migrationDomainType);
	}

	/**
	 * Reads the take number from the first line of the STRINGS[83] file, taking the element at
	 * index 1 after the split. A missing file, too few parts or a non-numeric value leaves it at
	 * 0; parse errors are logged, not thrown.
	 */
	public int getCurrentTake() {
		int currentTake = 0;
		File file = new File(STRINGS[83]);
		if (file.exists()) {
			try {
				String fileText = Files.readFirstLine(file, StandardCharsets.UTF_8);
				String currentTakeStr = fileText.split("")[1].trim();
				currentTake = Integer.parseInt(currentTakeStr);
				TdLog.info(STRINGS[84], currentTake);
			} catch (Throwable t) {
				TdLog.error(logger, t, STRINGS[82], file, t);
			}
		}
		return currentTake;
	}

	/* Whole machine info */
	public void collectInitImportData(ChangeMachinesIpRequest changeMachinesIpRequest, File exportFile) {
		try {
			upgradeStatsAllDomains.setMigrationId(CPUUID.randomCPUUID().toString());
			if (exportFile != null) {
				// Size in whole kibibytes by integer division; for example, 5,000,000 bytes
				// becomes 4882.
				upgradeStatsAllDomains.setExportFileSize(exportFile.length() / 1024);
			}
			upgradeStatsAllDomains.setCpuSize(Runtime.getRuntime().availableProcessors());
			// maxMemory gives the JVM's heap limit in bytes, not the machine's physical memory.
			upgradeStatsAllDomains.setMemorySize(Runtime.getRuntime().maxMemory());
			upgradeStatsAllDomains.setStatus(STRINGS[93]);
			upgradeStatsAllDomains.setDebugLogsPath(STRINGS[95]);
			upgradeStatsAllDomains.setCloneDomain(domainMigrateSvc.isCloneDomain());
			TdLog.info(STRINGS[94],
					upgradeStatsAllDomains.getUpgradeToolsBuildNum());

			String targetVersionFullPath = migrateUtils
					.getUpgradeToolsPath(upgradeStatsAllDomains.getTargetVersion());
			upgradeStatsAllDomains.collectUpgradeToolsBuildNum(targetVersionFullPath, true);

			TdLog.info(STRINGS[90],
					upgradeStatsAllDomains.getUpgradeToolsBuildNum());
			TdLog.info(STRINGS[92],
					upgradeStatsAllDomains.toString());

			if (changeMachinesIpRequest != null) {
				changeNonLocalIpsFromChangeIpRequest(changeMachinesIpRequest);
			} else {
				TdLog.info(STRINGS[96]);
			}

		} catch (Exception e) {
			TdLog.error(STRINGS[91], e);
			e.printStackTrace();
			try {
				upgradeStatsAllDomains.setDataCollectionSucceeded(false);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} finally {
			if (upgradeStatsAllDomains != null) {
				upgradeStatsAllDomains.startStopWatch(UpgradeProcess.IMPORT);
			}
		}
	}

	/**
	 * Starts import timing for one domain and copies the migration id onto its record. A domain
	 * with no record is left alone. On failure both the aggregate and the record are flagged, and
	 * errors while flagging are ignored.
	 */
	public void collectInitImportDataDomain(CPUUID domainId) {
		UpgradeStatsData upgradeStatsData = null;
		try {
			upgradeStatsData = getUpgradeStatsData(domainId.toString());
			if (upgradeStatsData != null) {
				upgradeStatsData.setMigrationId(upgradeStatsAllDomains.getMigrationId());
				upgradeStatsData.setStatus(STRINGS[86]);
				upgradeStatsData.startStopWatch(UpgradeProcess.IMPORT);
				upgradeStatsData.setCloneDomain(domainMigrateSvc.isCloneDomain());

			}

		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (upgradeStatsAllDomains != null) {
					upgradeStatsAllDomains.setDataCollectionSucceeded(false);
					if (upgradeStatsData != null) {
						upgradeStatsData.setDataCollectionSucceeded(false);
					}
				}
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Returns an empty message when there is no generated path and no report directory. When the
	 * directory exists, its path replaces the given one. The wording is picked by the aggregate's
	 * migration flag.
	 */
	public String getFinalReportPathMessage(String generatedReportPath, String bullets) {
		String message = "";

		if ((generatedReportPath == null || generatedReportPath.isEmpty()) && !reportExistsInReportDir())
			return message;

		if (!bullets.trim().endsWith("")) message += "";

		if (reportExistsInReportDir()) {
			generatedReportPath = GenerateUpgradeReportTimerTask.localReportDir;
		}

		message += STRINGS[192] + (upgradeStatsAllDomains.isMigration() ? STRINGS[191]
		                   : STRINGS[194]) + STRINGS[193] + generatedReportPath;
		return message;
	}

	/**
	 * Checks only that the report directory exists, not that it holds any report.
	 */
	public boolean reportExistsInReportDir() {
		boolean isReportCopiedToReportDir = false;
		File dir = new File(GenerateUpgradeReportTimerTask.localReportDir);
		if (dir.exists()) {
			isReportCopiedToReportDir = true;
		}
		return isReportCopiedToReportDir;
	}

	/**
	 * The report path comes from generateVerificationsReport. The separator is a newline or a
	 * space, and the format string receives the suffix and then the path.
	 */
	public String getVerifyReportPathMessage(boolean isSaVerify, boolean isMultiLineMessage) {

		if (Strings.isNullOrEmpty(currentReportPath)) {
			return "";
		}

		String reportPath = currentReportPath;
		if (reportExistsInReportDir()) reportPath = GenerateUpgradeReportTimerTask.localReportDir;

		String newLineSep = isMultiLineMessage ? "\n" : " ";

		String standaloneVerifySuffix = isSaVerify ? STRINGS[171] + newLineSep
				: STRINGS[172];

		String message = String.format(
				newLineSep + STRINGS[170],
				standaloneVerifySuffix, reportPath);
		return message;
	}

	/**
	 * True only when the aggregate exists, a message is given, it does not already mention the
	 * report directory, and a report was generated.
	 */
	public boolean shouldAddReportPath(String errorMessage) {
		if (upgradeStatsAllDomains == null || errorMessage == null) {
			return false;
		}

		return !errorMessage.contains(GenerateUpgradeReportTimerTask.localReportDir)
				&& GenerateUpgradeReportTimerTask.isWasGenerated();
	}

	/**
	 * Produces text only when the report directory exists, and points at that directory rather
	 * than at a generated file.
	 */
	public String getProgressReportPathMessage(String bullets) {
		String message = "";
		if (!reportExistsInReportDir()) {
			return message;
		}

		if (!bullets.trim().endsWith("")) message += "";
		message += (upgradeStatsAllDomains.isMigration() ? STRINGS[89]
				: STRINGS[88]) + STRINGS[87]
                  + GenerateUpgradeReportTimerTask.localReportDir;
		return message;
	}

	public void setDescription(UpgradeStatsData upgradeStatsData, String description) {
		upgradeStatsData.setDescription(description);
	}

	public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
		this.versionIndependentInterface = versionIndependentInterface;
	}

	public void setMigrateUtils(MigrateUtils migrateUtils) {
		this.migrateUtils = migrateUtils;
	}

	public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
		this.domainMigrateSvc = domainMigrateSvc;
	}

	public void setUpgradeVerificationProvider(UpgradeVerificationProvider upgradeVerificationProvider) {
		this.upgradeVerificationProvider = upgradeVerificationProvider;
	}

	public void setUpgradeStatsAllDomains(UpgradeStatsData upgradeStatsAllDomains) {
		this.upgradeStatsAllDomains = upgradeStatsAllDomains;
	}

	public void setUpgradeStatsDataHashMap(HashMap<String, UpgradeStatsData> upgradeStatsDataHashMap) {
		this.upgradeStatsDataHashMap = upgradeStatsDataHashMap;
	}

	public UpgradeStatsData getUpgradeStatsAllDomains() {
		return upgradeStatsAllDomains;
	}

	public HashMap<String, UpgradeStatsData> getUpgradeStatsDataHashMap() {
		return upgradeStatsDataHashMap;
	}

	public String getCurrentReportPath() {
		return currentReportPath;
	}

	public GenerateUpgradeReportTimerTask getGenerateUpgradeReportTimerTask() {
		return generateReportTimerTask;
	}

	/**
	 * Creates the report task on first use when none exists. It can still return null if the
	 * working map has not been set.
	 */
	public GenerateUpgradeReportTimerTask getGenerateUpgradeReportTimerTask(String targetVersion) {

		if (generateReportTimerTask == null)
			initGenerateUpgradeReportTimerTask(targetVersion);

		return generateReportTimerTask;
	}

	public void setGenerateUpgradeReportTimerTask(GenerateUpgradeReportTimerTask generateReportTimerTask) {
		this.generateReportTimerTask = generateReportTimerTask;
	}

	public String getTarFile() {
		return tarFile;
	}

	public void setTarFile(String tarFile) {
		this.tarFile = tarFile;
	}

	public void setSplitSAUtils(SplitSAUtils splitSAUtils) {
		this.splitSAUtils = splitSAUtils;
	}

	/**
	 * Stays empty until replaceWithTargetMachine or setMigrationTypeMessage fills it.
	 */
	public String getOriginalMachineName() {
		return originalMachineName;
	}

	/**
	 * A single-character input has that character XORed with 0x77; longer or empty inputs are
	 * returned as their characters unchanged.
	 */
	private static char[] toXorChars(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x77;
		}
		return chars;
	}

	/**
	 * XORs each character in place with a key that cycles by index modulo 5 through 2, 127, 90, 40
	 * and 119. It returns the interned result, so equal strings share one instance.
	 */
	private static String decodeString(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 2;
					break;
				case 1:
					key = 127;
					break;
				case 2:
					key = 90;
					break;
				case 3:
					key = 40;
					break;
				default:
					key = 119;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
