/*
 * Runs the secondary-server side of a multi-site import. It starts the management process, waits
 * for a domain to report a finished full sync, and starts, stops or supervises processes by
 * running shell commands. syncSystemDomain and syncSmcBackupDomain both call startFwm first and
 * then poll cpprodUtilsSvc until the domain is no longer flagged NEVER_SYNCED. The system-domain
 * path also swaps a local file using CpridUtil.getFile with the primary's IP, and its finally
 * block restores that file only when the swap succeeded. Every shell action goes through
 * executeShellCommand, and all message, key, path and command texts come from the static
 * _stageList table.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.cp_registry.CpRegistry;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.CpprodUtilsSvc;
import com.velrino.management.coresvc.MgmtHaSvc;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.coresvc.ServerStatusSvc;
import com.velrino.management.coresvc.ha.HaOperationException;
import com.velrino.management.coresvc.ngm_api.ha.HaStates;
import com.velrino.management.coresvc.relay.CpmRelaySvc;
import com.velrino.management.is.cpprod.CpprodUtils;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.coresvc.DomainManagementSvc;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.common.CommandExec;
import com.velrino.management.upgrade.common.CpridUtil;
import com.velrino.management.upgrade.common.impl.Utils;
import com.velrino.management.upgrade.common.itf.FwmManagerInterface;
import com.velrino.management.upgrade.objects.UpgradeMachineData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Collaborators arrive through the setters and stay null until set, so methods that reach
 * serverConfiguration, mgmtHaSvc, cpprodUtilsSvc, serverStatusSvc or importUtils need those
 * setters called first.
 */
public class MultiSiteNewUpgradeSvcImpl  implements MultiSiteNewUpgradeSvc {
    /**
     * Timing limits in milliseconds: 900000 is 15 minutes with 5-second polls, 28800000 is 8 hours
     * with 10-second polls, 3600000 is one hour with 30-second polls, and 300000 is five minutes.
     */
    public static final int MAX_TIMEOUT_TO_WAIT_FOR_FWM_MS = 900000;
    public static final int WAIT_FOR_FWM_INTERVAL_MS = 5000;
    public static final int MAX_TIMEOUT_TO_WAIT_FOR_FULL_SYNC_MS = 28800000;
    public static final int WAIT_FOR_FULL_SYNC_INTERVAL_MS = 10000;
    public static final int WAIT_FOR_PEERS_INTERVAL_MS = 30000;
    public static final int MAX_TIMEOUT_TO_WAIT_FOR_PEERS_MS = 3600000;
    public static final int WAIT_FOR_LOGS_COLLECTION_MS = 300000;

    private CpmRelaySvc cpmRelaySvc;
    private DomainManagementSvc domainManagementSvc;
    private MgmtHaSvc mgmtHaSvc;
    private ServerStatusSvc serverStatusSvc;
    private CpprodUtilsSvc cpprodUtilsSvc;
    private ServerConfiguration serverConfiguration;
    private ImportUtils importUtils;

    /**
     * Table read by position throughout the class for log texts, error keys, paths, environment
     * variable names and shell commands. Each entry is built once at class load by passing the
     * literal through toXorChars and then decodeString. An index beyond the array's end would fail
     * at initialization or at the call site.
     */
    private static final String[] _stageList = new String[]{
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))};
	/**
	 * Resolved once per instance through Utils.unwrapBean, using the name at index 118. _stageList
	 * is static, so it is already filled when this instance initializer runs. Only checkCmaFwmIsUp
	 * reads it.
	 */
	private FwmManagerInterface fwmManager = (FwmManagerInterface) Utils.unwrapBean(FwmManagerInterface.class, _stageList[118]);
	/**
	 * Assigned in the static block at the end of the class, which runs after _stageList is built.
	 */
	private static final CPLogger logger;

	public void setCpmRelaySvc(CpmRelaySvc cpmRelaySvc) {
		this.cpmRelaySvc = cpmRelaySvc;
	}

	public void setDomainManagementSvc(DomainManagementSvc domainManagementSvc) {
		this.domainManagementSvc = domainManagementSvc;
	}

	public void setServerStatusSvc(ServerStatusSvc serverStatusSvc) {
		this.serverStatusSvc = serverStatusSvc;
	}

	public void setCpprodUtilsSvc(CpprodUtilsSvc cpprodUtilsSvc) {
		this.cpprodUtilsSvc = cpprodUtilsSvc;
	}

	public void setMgmtHaSvc(MgmtHaSvc mgmtHaSvc) {
		this.mgmtHaSvc = mgmtHaSvc;
	}

	public void setServerConfiguration(ServerConfiguration serverConfiguration) {
		this.serverConfiguration = serverConfiguration;
	}

	public void setImportUtils(ImportUtils importUtils) {
		this.importUtils = importUtils;
	}

	@Override
	public void syncSystemDomain(ImportSecondaryRequest importSecondaryRequest) {
		CPUUID currentMdsId = importSecondaryRequest.getCurrentMdsId();
		CPUUID primaryMdsId = importSecondaryRequest.getPrimaryMdsId();
		CPUUID domainUid = importSecondaryRequest.getDomain().getObjId();
		String primaryMdsIp = importSecondaryRequest.getPrimaryMdsIp();
		HashMap<String, UpgradeMachineData> peersGateways = importSecondaryRequest.getServerNameToDataMap();
		// The management process must be started and confirmed ready before the swap and the sync
		// wait. startFwm throws if it does not become ready within 15 minutes, and nothing else in
		// this method runs in that case.
		startFwm(false, true);
		boolean disableOff = false;
		boolean syncSuccess;
		try {
			// disableOff is true only when the backup, delete and fetch all completed. If
			// runFullSync throws, the finally block still runs and the exception then propagates.
			disableOff = disableSyncHotfixMismatchValidation(primaryMdsIp);
			syncSuccess = runFullSync(currentMdsId, primaryMdsId, domainUid, peersGateways);
		} finally {
			// On standalone servers the filter file is removed on both success and failure paths.
			// The backup is copied back only when disableOff shows a backup was made.
			if (this.serverConfiguration.isStandalone()) {
				this.RemovePrimaryIpFromSecondaryDefaultFilter();
			}
			if (disableOff) {
				this.enableSyncHotfixMismatchValidation();
			}
		}
		// A failed sync gathers logs from every peer before throwing. That adds at least the fixed
		// five-minute sleep inside collectLogsFromPeers before the caller sees the exception.
		if (!syncSuccess) {
			TdLog.error(_stageList[102], new Object[]{domainUid});
			collectLogsFromPeers(peersGateways);
			throw new CpmGeneralException(_stageList[100], (String)null, _stageList[103]);
		}
		TdLog.info(_stageList[101]);
	}

	@Override
	public void syncSmcBackupDomain(CPUUID primaryMdsId) {
		TdLog.info(_stageList[138], new Object[]{primaryMdsId});
		startFwm(false, true);
		boolean syncSuccess = false;
		TdLog.info(_stageList[136]);
		syncSuccess = this.waitForFullSync(primaryMdsId);
		TdLog.info(_stageList[137]);
		if (!syncSuccess) {
			TdLog.error(_stageList[139], new Object[]{primaryMdsId});
			throw new CpmGeneralException(_stageList[141], (String)null, _stageList[140]);
		} else {
			TdLog.info(_stageList[142]);
		}
	}

	/**
	 * Switches logging on at every peer, lets it run for 300000 ms, fetches one file per peer,
	 * then switches logging off. An interrupted sleep is only logged, so fetching starts early in
	 * that case. Each destination is the folder path, a separator, a prefix, the peer name and a
	 * suffix, so for a peer named gw1 the file name contains gw1.
	 */
	private void collectLogsFromPeers(HashMap<String, UpgradeMachineData> peersGateways) {
		String path = _stageList[43];
		String OldVacationLogsPath = (new StringBuilder(String.valueOf(System.getenv(_stageList[42])))).append(File.separator).append(_stageList[39]).append(File.separator).append(_stageList[38]).toString();
		File vacationFolder = new File(path);
		// The folder is created only when missing. mkdirs also creates any missing parents.
		if (!vacationFolder.exists()) {
			TdLog.info(_stageList[41], new Object[]{path});
			vacationFolder.mkdirs();
		}

		this.turnLogsOnOrOff(peersGateways, true);

		try {
			Thread.sleep(300000L);
		} catch (InterruptedException e) {
			TdLog.error(logger, e, _stageList[37], new Object[]{e.getMessage()});
		}

		for (String peerName : peersGateways.keySet()) {
			this.collectLogsFromPeer((new StringBuilder(String.valueOf(path))).append(File.separator).append(_stageList[44]).append(peerName).append(_stageList[40]).toString(), OldVacationLogsPath, peerName, ((UpgradeMachineData)peersGateways.get(peerName)).getMachineIp());
		}

		this.turnLogsOnOrOff(peersGateways, false);
	}

	/**
	 * For each peer it builds a command from a tool path under the directory named by an
	 * environment variable, the peer IP quoted by quoteShellArgument, and the argument chosen by
	 * isON. A nonzero exit or an exception is logged, and the loop continues with the next peer.
	 */
	private void turnLogsOnOrOff(HashMap<String, UpgradeMachineData> peersGateways, boolean isON) {
		String opFostCommands = isON ? _stageList[63] : _stageList[65];

		for (String peerName : peersGateways.keySet()) {
			try {
				// The IP passes through quoteShellArgument, so characters in it reach the shell as
				// one literal argument.
				String turnOnLogsCommand = Paths.get(System.getenv(_stageList[64]), _stageList[68], _stageList[71]) + _stageList[72] + quoteShellArgument(((UpgradeMachineData)peersGateways.get(peerName)).getMachineIp()) + _stageList[69] + opFostCommands;
				TdLog.info(_stageList[70], new Object[]{turnOnLogsCommand});
				if (this.executeShellCommand(turnOnLogsCommand, 0)) {
					TdLog.info(_stageList[67], new Object[]{peerName, isON});
				} else {
					TdLog.error(_stageList[66], new Object[]{peerName, isON});
				}
			} catch (Exception e) {
				TdLog.error(logger, e, _stageList[62], new Object[]{peerName, e.getMessage()});
			}
		}

	}

	/**
	 * Hands both paths and the peer IP to CpridUtil.getFile. Any exception is logged with the peer
	 * name and swallowed, so one peer's failure does not stop collection from the others.
	 */
	private void collectLogsFromPeer(String path, String OldVacationLogsPath, String peerName, final String peerIp) {
		try {
			CpridUtil.getFile(peerIp, path, OldVacationLogsPath);
			TdLog.info(_stageList[35], new Object[]{peerName});
		} catch (Exception e) {
			TdLog.error(logger, e, _stageList[36], new Object[]{peerName, e.getMessage()});
		}

	}

	/**
	 * Copies the local file to a backup path, deletes the original, then calls CpridUtil.getFile
	 * with the primary IP to write the same path. It returns true only when all three steps
	 * finish. Its result decides whether syncSystemDomain later calls
	 * enableSyncHotfixMismatchValidation.
	 */
	private boolean disableSyncHotfixMismatchValidation(String primaryMdsIp) {
		String destinationPath = (new StringBuilder(String.valueOf(System.getenv(_stageList[13])))).append(File.separator).append(_stageList[6]).append(File.separator).append(_stageList[10]).toString();
		String backupPath = _stageList[12];

		try {
			Files.copy(Paths.get(destinationPath), Paths.get(backupPath), StandardCopyOption.REPLACE_EXISTING);
			Files.deleteIfExists(Paths.get(destinationPath));
			CpridUtil.getFile(primaryMdsIp, destinationPath, destinationPath);
			TdLog.info(_stageList[7]);
			return true;
		} catch (IOException e) {
			TdLog.error(_stageList[11], new Object[]{e.getMessage()});
			return false;
		} catch (Exception e) {
			TdLog.error(_stageList[15], new Object[]{e.getMessage()});

			try {
				Files.copy(Paths.get(backupPath), Paths.get(destinationPath), StandardCopyOption.REPLACE_EXISTING);
				return false;
			} catch (IOException restoreException) {
				TdLog.error(_stageList[14], new Object[]{e.getMessage()});
				throw new CpmGeneralException(_stageList[8], (String)null, _stageList[9]);
			}
		}
	}

	/**
	 * Copies the backup over the destination and then deletes the backup. It builds its paths from
	 * indexes 120, 121, 119 and 123, while the disable step uses 12, 13, 6 and 10. The round trip
	 * depends on both sets resolving to the same two files. An IOException is logged as a warning
	 * and yields false.
	 */
	private boolean enableSyncHotfixMismatchValidation() {
		String backupPath = _stageList[120];
		String destinationPath = (new StringBuilder(String.valueOf(System.getenv(_stageList[121])))).append(File.separator).append(_stageList[119]).append(File.separator).append(_stageList[123]).toString();

		try {
			Files.copy(Paths.get(backupPath), Paths.get(destinationPath), StandardCopyOption.REPLACE_EXISTING);
			Files.deleteIfExists(Paths.get(backupPath));
			TdLog.info(_stageList[124]);
			return true;
		} catch (IOException e) {
			TdLog.warn(_stageList[122], new Object[]{e.getMessage()});
			return false;
		}
	}

	/**
	 * Deletes a file whose path is CpRegistry.getFwDir() followed by two table entries. Only when
	 * that delete succeeds does it run the command at index 50. A missing file or a failed delete
	 * is logged and the command is skipped.
	 */
	private void RemovePrimaryIpFromSecondaryDefaultFilter() {
		String filterfile = (new StringBuilder(String.valueOf(CpRegistry.getFwDir()))).append("").append(_stageList[48]).append("").append(_stageList[45]).toString();
		File file = new File(filterfile);
		boolean fileWasRemoved = false;
		if (file.exists()) {
			fileWasRemoved = file.delete();
		}

		if (fileWasRemoved) {
			String restoreCommand = _stageList[50];
			// Here success means exit code 2, not 0. A run that exits 0 is therefore logged as an
			// error.
			if (this.executeShellCommand(restoreCommand, 2)) {
				TdLog.info(_stageList[49]);
			} else {
				TdLog.error(_stageList[46], new Object[]{restoreCommand});
			}
		} else {
			TdLog.error(_stageList[47], new Object[]{filterfile});
		}

	}

	/**
	 * On multi-domain servers at least one peer must first report reachable. If that check times
	 * out, it returns false without waiting for sync. Other servers go straight to waitForFullSync
	 * with the domain id.
	 */
	private boolean runFullSync(CPUUID currentMdsId, CPUUID primaryMdsId, CPUUID domainUid, HashMap<String, UpgradeMachineData> peersGateways) {
		if (this.serverConfiguration.isMultiDomain()) {
			TdLog.info(_stageList[0]);
			if (!checkIsPeerAvailable(primaryMdsId, domainUid, peersGateways)) {
				TdLog.error(_stageList[1]);
				return false;
			}
		}

		return this.waitForFullSync(domainUid);
	}

	/**
	 * Polls checkAllPeers every 30000 ms for up to 3600000 ms. That is 120 sleeps and at most 121
	 * checks, one before the loop and one after each sleep. Exceptions from checkAllPeers leave
	 * the loop and propagate.
	 */
	private boolean checkIsPeerAvailable(CPUUID primaryMdsId, CPUUID domainUid, HashMap<String, UpgradeMachineData> peersGateways) {
		int maxTimeoutToWaitForPeersConnectivityMs = 3600000;
		int waitForFullSyncIntervalMs = 30000;
		int waitedTimeMs = 0;
		boolean peersAreAvailable;

		for(peersAreAvailable = this.checkAllPeers(domainUid, peersGateways, primaryMdsId); !peersAreAvailable && waitedTimeMs < maxTimeoutToWaitForPeersConnectivityMs; peersAreAvailable = this.checkAllPeers(domainUid, peersGateways, primaryMdsId)) {
			TdLog.info(_stageList[79], new Object[]{waitedTimeMs / 1000});

			try {
				Thread.sleep((long)waitForFullSyncIntervalMs);
				// The increment sits after the sleep inside the try. An interrupted sleep
				// therefore adds nothing to waitedTimeMs, and interruptions lengthen the total
				// wait.
				waitedTimeMs += waitForFullSyncIntervalMs;
			} catch (InterruptedException e) {
				TdLog.error(_stageList[81]);
				e.printStackTrace();
			}
		}

		if (!peersAreAvailable) {
			TdLog.info(_stageList[78], new Object[]{maxTimeoutToWaitForPeersConnectivityMs / 1000});
		} else {
			TdLog.info(_stageList[80], new Object[]{waitedTimeMs / 1000});
		}

		return peersAreAvailable;
	}

	/**
	 * Returns true as soon as any one peer is available, so one reachable peer is enough. It
	 * throws only when every peer in the map has thrown. For example, with three peers where two
	 * throw and one answers false, failureCount ends at 2, below 3, so it returns false and the
	 * caller polls again. An empty map always yields false.
	 */
	private boolean checkAllPeers(CPUUID domainUid, final HashMap<String, UpgradeMachineData> peersGateways, CPUUID primaryMdsId) {
		int failureCount = 0;
		int gatewayCount = peersGateways.size();

		for (String peerName : peersGateways.keySet()) {
			try {
				if (this.isPeerAvailable(((UpgradeMachineData)peersGateways.get(peerName)).getMachineId(), domainUid)) {
					return true;
				}
			} catch (Exception e) {
				++failureCount;
				TdLog.error(logger, e, _stageList[128], new Object[]{peerName});
				if (failureCount >= gatewayCount) {
					TdLog.error(logger, e, _stageList[130], new Object[]{failureCount});
					throw new CpmGeneralException(_stageList[129], (String)null, _stageList[131], e);
				}
			}
		}

		return false;
	}

	/**
	 * Both SUCCESS and BUSY_ERROR count as available, and any other state is logged and yields
	 * false. An HaOperationException becomes a CpmGeneralException, which checkAllPeers catches
	 * and counts as a failure for that peer.
	 */
	private boolean isPeerAvailable(CPUUID peerKey, CPUUID domainUid) {
		HaStates.SyncOpResult result = null;

		try {
			result = this.mgmtHaSvc.getPeerConnectivityState(peerKey, domainUid);
			TdLog.info(_stageList[73], new Object[]{peerKey, domainUid, result});
		} catch (HaOperationException e) {
			TdLog.error(MultiSiteNewUpgradeSvcImpl.logger, e, _stageList[74], new Object[]{peerKey});
			throw new CpmGeneralException(_stageList[76], (String)null, _stageList[77], e);
		}

		if (result.equals(HaStates.SyncOpResult.SUCCESS)) {
			return true;
		} else if (result.equals(HaStates.SyncOpResult.BUSY_ERROR)) {
			return true;
		} else {
			TdLog.error(_stageList[75], new Object[]{peerKey, domainUid, result});
			return false;
		}
	}

	/**
	 * Polls isFullSyncFinished every 10000 ms for up to 28800000 ms, which is 2880 sleeps. The id
	 * is whatever the caller passes; runFullSync passes the domain uid.
	 */
	private boolean waitForFullSync(CPUUID primaryMdsId) {
		int maxTimeoutToWaitForFullSyncMs = 28800000;
		int waitForFullSyncIntervalMs = 10000;
		int waitedTimeMs = 0;
		boolean syncSuccess;

		for(syncSuccess = this.isFullSyncFinished(primaryMdsId); !syncSuccess && waitedTimeMs < maxTimeoutToWaitForFullSyncMs; syncSuccess = this.isFullSyncFinished(primaryMdsId)) {
			TdLog.info(_stageList[132], new Object[]{waitedTimeMs / 1000});

			try {
				Thread.sleep((long)waitForFullSyncIntervalMs);
				waitedTimeMs += waitForFullSyncIntervalMs;
				// updateImportTask runs only after a sleep that completed. An interrupt skips both
				// the time increment and this update.
				this.importUtils.updateImportTask();
			} catch (InterruptedException e) {
				TdLog.error(_stageList[133]);
				e.printStackTrace();
			}
		}

		if (!syncSuccess) {
			TdLog.info(_stageList[134], new Object[]{maxTimeoutToWaitForFullSyncMs / 1000});
		} else {
			TdLog.info(_stageList[135], new Object[]{waitedTimeMs / 1000});
		}

		return syncSuccess;
	}

	/**
	 * Sync counts as finished once cpprodUtilsSvc no longer answers true to NEVER_SYNCED for the
	 * id. A missing value counts as not finished, so polling continues.
	 */
	private boolean isFullSyncFinished(CPUUID primaryMdsId) {
		try {
			return !this.cpprodUtilsSvc.isTrue(primaryMdsId, CpprodUtils.Question.NEVER_SYNCED);
		} catch (CpprodUtils.ValueNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void startCmaByIp(String managementIP) {
		TdLog.info(_stageList[96], new Object[]{managementIP});
		String startIpCommandPrefix = _stageList[98];
		StringBuilder sb = new StringBuilder(String.valueOf(startIpCommandPrefix));
		String startIpCmaCommand = sb.append(quoteShellArgument(managementIP)).toString();
		if (!this.executeShellCommand(startIpCmaCommand)) {
			throw new CpmGeneralException(_stageList[97], (String)null, (new StringBuilder(_stageList[99])).append(startIpCmaCommand).toString());
		}
	}

	@Override
	public void stopCmaByIp(String managementIP) {
		TdLog.info(_stageList[4], new Object[]{managementIP});
		String stopIpCommandPrefix = _stageList[2];
		StringBuilder sb = new StringBuilder(String.valueOf(stopIpCommandPrefix));
		String stopIpCmaCommand = sb.append(quoteShellArgument(managementIP)).toString();
		if (!this.executeShellCommand(stopIpCmaCommand)) {
			throw new CpmGeneralException(_stageList[3], (String)null, (new StringBuilder(_stageList[5])).append(stopIpCmaCommand).toString());
		}
	}

	/**
	 * On multi-domain servers the base command is index 23. Without forceStart it gains suffix 22,
	 * and if the server is not yet ready it first registers a process with the watchdog.
	 * wrapWithCpwd then appends 27. For example, forceStart false and wrapWithCpwd true gives
	 * 23+22+27. On other servers wrapWithCpwd registers a watchdog process before command 24 runs.
	 */
	public void startFwmInternal(boolean forceStart, boolean wrapWithCpwd) {
		TdLog.info(logger, _stageList[16]);

		String fwmStartCommand;
		if (this.serverConfiguration.isMultiDomain()) {
			fwmStartCommand = _stageList[23];
			if (!forceStart) {
				fwmStartCommand = fwmStartCommand + _stageList[22];
				// A non-blocking check; it returns the first readiness answer without waiting.
				if (!this.checkFwmIsUp(false)) {
					startProcessWithCpWatchdog(_stageList[17], _stageList[26], _stageList[20]);
				}
			}

			if (wrapWithCpwd) {
				fwmStartCommand = fwmStartCommand + _stageList[27];
			}
		} else {
			if (wrapWithCpwd) {
				startProcessWithCpWatchdog(_stageList[21], _stageList[25], _stageList[28]);
			}

			fwmStartCommand = _stageList[24];
		}

		if (!this.executeShellCommand(fwmStartCommand)) {
			throw new CpmGeneralException(_stageList[18], (String)null, (new StringBuilder(_stageList[19])).append(fwmStartCommand).toString());
		}
	}

	@Override
	public void startFwm(boolean forceStart, boolean wrapWithCpwd) {
		try {
			this.startFwmInternal(forceStart, wrapWithCpwd);
		} catch (Exception e) {
			TdLog.info(logger, _stageList[146]);
			this.startFwmInternal(forceStart, wrapWithCpwd);
		}

		if (!this.checkFwmIsUp(true)) {
			TdLog.error(logger, _stageList[145]);
			throw new CpmGeneralException(_stageList[147], (String)null, _stageList[143]);
		} else {
			TdLog.info(logger, _stageList[144]);
		}
	}

	@Override
	public void stopLoggingProcess() {
		TdLog.info(_stageList[93]);
		String stopLoggingCommand = _stageList[95];
		if (!this.executeShellCommand(stopLoggingCommand)) {
			throw new CpmGeneralException(_stageList[92], (String)null, (new StringBuilder(_stageList[94])).append(stopLoggingCommand).toString());
		} else {
			TdLog.info(_stageList[91]);
		}
	}

	@Override
	public void startProcessWithCpWatchdog(String processName, String startCommand, String stopCommand) {
		if (!StringUtils.isEmpty(processName) && !StringUtils.isEmpty(startCommand) && !StringUtils.isEmpty(stopCommand)) {
			TdLog.info(_stageList[61], new Object[]{processName});
			String cpWatchdogCommand = _stageList[58];
			StringBuilder sb = new StringBuilder(String.valueOf(cpWatchdogCommand));
			sb = sb.append(processName);
			sb = sb.append(_stageList[57]);
			sb = sb.append(stopCommand);
			sb = sb.append(_stageList[55]);
			cpWatchdogCommand = sb.append(startCommand).toString();
			if (!this.executeShellCommand(cpWatchdogCommand)) {
				throw new CpmGeneralException(_stageList[60], (String)null, (new StringBuilder(_stageList[59])).append(cpWatchdogCommand).toString());
			}
		} else {
			throw new CpmGeneralException(_stageList[54], (String)null, _stageList[56]);
		}
	}

	@Override
	public void stopProcessWithCpWatchdog(String processName) {
		TdLog.info(_stageList[90], new Object[]{processName});
		String stopCpWatchdogProcessPrefix = _stageList[87];
		StringBuilder sb = new StringBuilder(String.valueOf(stopCpWatchdogProcessPrefix));
		String stopCpWatchdogProcessCommand = sb.append(processName).toString();
		if (!this.executeShellCommand(stopCpWatchdogProcessCommand)) {
			throw new CpmGeneralException(_stageList[88], (String)null, (new StringBuilder(_stageList[89])).append(stopCpWatchdogProcessCommand).toString());
		}
	}

	@Override
	public void stopFwm(boolean stopOnlyFwm) {
		TdLog.info(_stageList[34]);
		if (this.serverConfiguration.isMultiDomain()) {
			String stopMgmtCommand;
			if (stopOnlyFwm) {
				stopMgmtCommand = _stageList[33];
			} else {
				stopMgmtCommand = _stageList[31];
			}

			if (!this.executeShellCommand(stopMgmtCommand)) {
				throw new CpmGeneralException(_stageList[29], (String)null, _stageList[30]);
			}
		} else if (this.serverConfiguration.isFwmUp(ObjectsConstants.Domains.SYSTEM_DOMAIN)) {
			this.stopProcessWithCpWatchdog(_stageList[32]);
		}

	}

	@Override
	public void startCma(CPUUID primaryMdsId, String primaryCmaIp) {
		if (this.serverConfiguration.isMultiDomain()) {
			if (primaryCmaIp != null && !primaryCmaIp.isEmpty()) {
				TdLog.info(_stageList[110], new Object[]{primaryCmaIp});
				String startCmaCommand = (new StringBuilder(_stageList[117])).append(quoteShellArgument(primaryCmaIp)).toString();
				if (!this.executeShellCommand(startCmaCommand)) {
					throw new CpmGeneralException(_stageList[115], (String)null, (new StringBuilder(_stageList[111])).append(startCmaCommand).toString());
				} else {
					boolean FWMStarted = this.checkCmaFwmIsUp(primaryMdsId, false);
					if (!FWMStarted) {
						TdLog.warn(_stageList[109], new Object[]{primaryCmaIp});
					}

					TdLog.info(_stageList[116], new Object[]{FWMStarted ? _stageList[114] : _stageList[112]});
				}
			} else {
				TdLog.error(_stageList[113]);
			}
		}
	}

	/**
	 * With blocking false, returns the first isFwmAvailable answer. With blocking true, polls
	 * every 5000 ms for up to 900000 ms, which is 180 sleeps and 181 checks. Its only caller,
	 * startCma, passes false.
	 */
	private boolean checkCmaFwmIsUp(CPUUID primaryMdsId, boolean blocking) {
		int maxTimeoutToWaitForFwmMs = 900000;
		int waitForFwmIntervalMs = 5000;
		int waitedTimeMs = 0;
		boolean FWMStarted = this.fwmManager.isFwmAvailable(primaryMdsId);
		if (!blocking) {
			return FWMStarted;
		}

		for (; !FWMStarted && waitedTimeMs < maxTimeoutToWaitForFwmMs; FWMStarted = this.fwmManager.isFwmAvailable(primaryMdsId)) {
			TdLog.info(_stageList[125], new Object[]{waitedTimeMs / 1000});

			try {
				Thread.sleep((long)waitForFwmIntervalMs);
				waitedTimeMs += waitForFwmIntervalMs;
			} catch (InterruptedException e) {
				TdLog.error(_stageList[127]);
				e.printStackTrace();
			}
		}

		if (!FWMStarted) {
			TdLog.error(_stageList[126], new Object[]{maxTimeoutToWaitForFwmMs});
		}

		return FWMStarted;
	}

	@Override
	public void stopCma(String primaryCmaIp) {
		if (this.serverConfiguration.isMultiDomain()) {
			if (primaryCmaIp != null && !primaryCmaIp.isEmpty()) {
				TdLog.info(_stageList[106], new Object[]{primaryCmaIp});
				String stopCmaCommand = (new StringBuilder(_stageList[105])).append(quoteShellArgument(primaryCmaIp)).toString();
				if (!this.executeShellCommand(stopCmaCommand)) {
					throw new CpmGeneralException(_stageList[107], (String)null, (new StringBuilder(_stageList[104])).append(stopCmaCommand).toString());
				}
			} else {
				TdLog.error(_stageList[108]);
			}
		}
	}

	@Override
	public boolean executeShellCommand(String command, int expectedExitCode) {
		StringBuilder output = new StringBuilder();
		int exitCode = -1;

		boolean result;
		try {
			TdLog.info(_stageList[84], new Object[]{command});
			String[] sysCallCommand = new String[]{_stageList[85], _stageList[82], command};
			CommandExec.CommandExecResult execResult = (new CommandExec(sysCallCommand)).run(true);
			exitCode = execResult.getExitCode();
			TdLog.info(_stageList[83], new Object[]{execResult.getOutput(), execResult.getErrorOutput(), exitCode});
			if (exitCode != expectedExitCode) {
				return false;
			}

			result = true;
		} catch (Exception e) {
			TdLog.error(_stageList[86], new Object[]{command, e});
			return false;
		}

		return result;
	}

	/**
	 * Shorthand that expects exit code 0; every private call site uses it except
	 * RemovePrimaryIpFromSecondaryDefaultFilter, which passes 2.
	 */
	private boolean executeShellCommand(String command) {
		return this.executeShellCommand(command, 0);
	}

	/**
	 * Wraps the value in single quotes and rewrites each embedded quote as quote, backslash,
	 * quote, quote, which in a POSIX shell closes the quoted run, adds a literal quote and reopens
	 * it. For example, a'b becomes 'a'\''b'. String.valueOf turns null into the quoted text null.
	 */
	private static String quoteShellArgument(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * Same polling shape as checkCmaFwmIsUp but asks serverStatusSvc.isServerReady.
	 * startFwmInternal calls it without blocking and startFwm calls it with blocking.
	 */
	private boolean checkFwmIsUp(boolean blocking) {
		int maxTimeoutToWaitForFwmMs = 900000;
		int waitForFwmIntervalMs = 5000;
		int waitedTimeMs = 0;
		boolean FWMStarted = this.serverStatusSvc.isServerReady();
		if (!blocking) {
			return FWMStarted;
		}

		for (; !FWMStarted && waitedTimeMs < maxTimeoutToWaitForFwmMs; FWMStarted = this.serverStatusSvc.isServerReady()) {
			TdLog.info(_stageList[51], new Object[]{waitedTimeMs / 1000});

			try {
				Thread.sleep((long)waitForFwmIntervalMs);
				waitedTimeMs += waitForFwmIntervalMs;
			} catch (InterruptedException e) {
				TdLog.error(_stageList[52]);
				e.printStackTrace();
			}
		}

		if (!FWMStarted) {
			TdLog.error(_stageList[53], new Object[]{maxTimeoutToWaitForFwmMs});
		}

		return FWMStarted;
	}

    /**
     * Returns the string's characters. Only a one-character input is changed, by XOR with 117; any
     * other length passes through unchanged. toCharArray returns a new array, so decodeString can
     * overwrite it in place.
     */
    private static  char[] toXorChars(String s) {
    	char[] chars = s.toCharArray();
		if (chars.length == 1) chars[0] ^= 117;
		return chars;
	}

    // XORs each char with a key repeating every five positions
    private static  String decodeString(char chars[]) {
        int i =0;
		int j =chars.length;
        for (i = 0; i < j; i++) {
            int k;
            // Positions 0 to 4 use keys 42, 117, 60, 27 and 117, then the cycle repeats. Position
            // 7 therefore uses the key of position 2, which is 60.
            switch(i%5)
            {
                case 0: k = 42; break;
                case 1: k = 117; break;
                case 2: k = 60; break;
                case 3: k = 27; break;


                default: k = 117;
            }
            chars[i]=(char)((int)chars[i] ^ k);
        }
        // intern makes equal table entries share one String instance.
        return  new String(chars).intern();
    }

    static {
        // Static initializers run in textual order, so this assignment happens after _stageList is
        // built and before any instance exists.
        logger = new CPLogger(MultiSiteNewUpgradeSvcImpl.class);
    }
}
