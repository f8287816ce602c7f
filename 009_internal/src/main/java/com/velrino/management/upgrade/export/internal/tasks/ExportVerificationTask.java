/*
 * Runs upgrade verifications for an export, either on this server alone or across every discovered
 * management, log and backup server at once, and reports progress and the outcome through a task
 * notification. init copies the request's settings and builds the verification environment; run
 * then opens an admin session and calls doRun, which creates the task and calls
 * doRunVerifications, and afterwards always closes the session, deletes a marker file, clears two
 * system properties and publishes a completion notification. On the concurrent path,
 * getAllMachines fills serversByName, at most getMaxTasksNumberToRun workers are submitted, and
 * the rest wait in pendingServers. Each worker ends in updateConcurrentVerifyMachineCompleted,
 * which starts the next pending server and advances progress while the main thread polls
 * finishedCount. Remote results are classified from a command's exit code and output, then folded
 * into one summary by createReportVerificationsSummery.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.cp_registry.CpRegistry;
import com.velrino.infrastructure.data_structures.Fwset;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ngm_api.DomainNotFoundException;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotificationStatus;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.InterBeanMigrationCompletedNotification;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.CommandExec;
import com.velrino.management.upgrade.common.CommandExec.CommandExecResult;
import com.velrino.management.upgrade.common.CpridUtil;
import com.velrino.management.upgrade.common.FlagsFileHandler;
import com.velrino.management.upgrade.common.GenerateUpgradeReportTimerTask;
import com.velrino.management.upgrade.common.MigrateUtils;
import com.velrino.management.upgrade.common.UpgradeStatsUtils;
import com.velrino.management.upgrade.common.verify.RemoteVerificationStatus;
import com.velrino.management.upgrade.common.verify.ServerToVerify;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationProvider;
import com.velrino.management.upgrade.common.verify.VerifyCPDiagHandler;
import com.velrino.management.upgrade.export.internal.ExportVerificationTaskRequest;
import com.velrino.management.upgrade.objects.UpgradeProcess;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;
import com.google.common.base.Strings;
import com.sun.tools.javac.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.transaction.annotation.Transactional;

/**
 * init must run before run or doRunVerifications, because every collaborator and flag those
 * methods use is set only there; init returns this so the result can go straight to an executor.
 */
public class ExportVerificationTask implements Runnable {
    static final CPLogger logger = new CPLogger(ExportVerificationTask.class);
    private VersionIndependentInterface versionInterface;
    private UpgradeVerificationProvider verificationProvider;
    /**
     * Feeds the verification environment, the remote command line and the text shown when a remote
     * server lacks upgrade tools.
     */
    private String targetVersion;

    /**
     * Starts as the request's id, or a random one when the request has none; doRun replaces it
     * with the id returned by createNewTask, and all later progress updates use that value.
     */
    private CPUUID taskId;
    private MigrateUtils migrateUtils;
    private UpgradeVerificationEnvironment verificationEnvironment;
    private UpgradeStatsUtils upgradeStats;
    private VerifyCPDiagHandler cpDiagHandler;
    private String migrateArgs;
    private String tarGzPath;
    private boolean smart1Cloud;
    /**
     * Requests the concurrent all-servers path, but doRunVerifications honours it only when this
     * machine is neither a log server nor an SMC backup.
     */
    private boolean verifyAllServers;
    /**
     * Copied from the request, then forced to true by init when apiUpgrade is set; it changes both
     * the remote command line and the report text for missing tools.
     */
    private boolean skipToolsCheckOnRemote;
    private boolean apiUpgrade;
    private ExportVerificationTaskRequest request;
    private ThreadPoolTaskExecutor taskExecutor;
    /**
     * Selects the width of the progress band in updateConcurrentVerifyMachineCompleted: 76 points
     * when set, 10 otherwise.
     */
    private boolean standaloneVerify;
    /**
     * These static texts are produced once, at class initialisation, by passing a char array
     * through unscrambleString.
     */
    private static final String headerText = unscrambleString(toScrambledChars(""));
    private static final String titleText = unscrambleString(toScrambledChars(""));
    private static final String statusText = unscrambleString(toScrambledChars(""));
    public static final String exportText = unscrambleString(toScrambledChars(""));
    /**
     * Returned by doRunVerifications on the concurrent path; runVerificationsForCurrentServer
     * overwrites it with every local result, so it carries the current server's outcome when that
     * server was verified and the initial entry otherwise.
     */
    private String defaultResult = messages[42];
    private static final String summaryText = unscrambleString(toScrambledChars(""));
    private static final String detailsText = unscrambleString(toScrambledChars(""));
    private static final String noteText = unscrambleString(toScrambledChars(""));
    /**
     * Wait budget for each batch of workers: 16 * 60 * 1000 = 960,000 ms, multiplied by the number
     * of batches in the wait method.
     */
    private static final int maxWaitMillis = 16 * 60 * 1000;
    /**
     * Pause between the wait loop's checks of finishedCount.
     */
    public static final int pollIntervalMillis = 5_000;
    private final String initialResultKey = messages[43];
    private final String secondaryResultKey = messages[45];
    private final String tertiaryResultKey = messages[44];
    /**
     * Filled by the main thread's submission loop and drained by workers inside the synchronized
     * completion method, so it must stay a concurrent queue.
     */
    private Queue<ServerToVerify> pendingServers = new ConcurrentLinkedDeque<>();
    /**
     * Number of workers started so far; only the initial submission loop compares it against the
     * thread limit.
     */
    private AtomicInteger runningCount = new AtomicInteger(0);
    /**
     * Incremented once per server inside the synchronized completion method; the waiting main
     * thread reads it to know when every server is done.
     */
    private AtomicInteger finishedCount = new AtomicInteger(0);
    /**
     * Keyed by server name, so a later server with the same name replaces the earlier entry; log
     * servers from the second query can replace network objects this way.
     */
    private Map<String, ServerToVerify> serversByName = new ConcurrentHashMap<>();
    /**
     * Set only when the summary produced at least one remote entry, and passed to the report path
     * message in both outcomes of doRun.
     */
    private boolean remoteVerificationsFound = false;
    /**
     * Maps a verification result string to the task status and the text used in messages; doRun
     * reads both halves, while remoteVerificationReply and runRemoteVerification read only the
     * text.
     */
    public HashMap<String, Pair<TaskNotificationStatus, String>> statusResults = new HashMap<String, Pair<TaskNotificationStatus, String>>() {{
        put("", new Pair(TaskNotificationStatus.FAILED, ""));
        put("", new Pair(TaskNotificationStatus.SUCCEEDEDWITHWARNINGS, ""));
        put("", new Pair(TaskNotificationStatus.SUCCEEDED, ""));
    }};

    /**
     * Besides copying fields, starts the verifications report with the request's flags and reads
     * the active domains now, so the domain list reflects the state at init time, not at run time.
     */
    public Runnable init(ExportVerificationTaskRequest request) {
        this.request = request;
        this.versionInterface = request.getVersionIndependentInterface();
        this.taskId = request.getTaskId() == null ? CPUUID.randomCPUUID() : request.getTaskId();
        this.targetVersion = request.getTargetVersion();
        this.migrateUtils = request.getMigrateUtils();
        this.verificationProvider = request.getUpgradeVerificationProvider();
        this.upgradeStats = request.getUpgradeStatsUtils();
        this.cpDiagHandler = request.getVerifyCPDiagHandler();
        this.migrateArgs = request.getMigrateArgs();
        this.tarGzPath = request.getTarGzPath();
        this.smart1Cloud = request.isSmart1Cloud();
        this.verifyAllServers = request.isVerifyAllServers();
        this.skipToolsCheckOnRemote = request.isSkipToolsCheckOnRemote();
        this.apiUpgrade = request.isApiUpgrade();
        this.taskExecutor = request.getTaskExecutor();
        this.standaloneVerify = request.getStandaloneVerify();
        upgradeStats.initVerificationsReport(request.getTargetVersion(), request.getStandaloneVerify(), request.isSmart1Cloud());
        createUpgradeVerificationEnvironment();
        // The override comes after the copy from the request, so with apiUpgrade set the request's
        // value for skipToolsCheckOnRemote has no effect.
        if (apiUpgrade) {
            TdLog.info(logger, messages[116]);
            skipToolsCheckOnRemote = true;
        }
        return this;
    }

    /**
     * The environment is built once and reused by every call to runVerifications, including calls
     * made from worker threads for the current server.
     */
    private void createUpgradeVerificationEnvironment() {
        this.verificationEnvironment = new UpgradeVerificationEnvironment();
        UpgradeVerificationEnvironment environment = this.verificationEnvironment;
        environment.setActiveCmas(this.getActiveDomains());
        environment.setTargetVersion(this.targetVersion);
        environment.setMigrateArgs(this.migrateArgs);
        environment.setTarGzPath(this.tarGzPath);
        environment.setSmart1Cloud(this.smart1Cloud);
        environment.setApiUpgrade(this.apiUpgrade);
    }

    /**
     * Keeps only domains active on the current MDS and logs the rest by name; on
     * DomainNotFoundException the stack trace is printed and the domains gathered before the
     * failure are returned.
     */
    @Transactional
    private List<CPUUID> getActiveDomains() {
        List<CPUUID> domain_list = new ArrayList<>();
        String sessionId = "";
        try {
            sessionId = this.versionInterface.activateAdminSession();
            for (DomainBase domainBase : versionInterface.getDomainsOnCurrentMds()) {
                if (!this.versionInterface.isDomainActiveOnCurrentMds(domainBase.getObjId())) {
                    TdLog.info(messages[12], domainBase.getName());
                } else {
                    domain_list.add(domainBase.getObjId());
                }
            }
        } catch (DomainNotFoundException e) {
            e.printStackTrace();
        } finally {
            // When activation threw or returned an empty id, the no-argument deactivate is used
            // instead; every admin session in this class is closed with this same pattern.
            if (sessionId != null && !sessionId.isEmpty()) {
                this.versionInterface.deactivateAdminSession(sessionId);
            } else {
                this.versionInterface.deactivateAdminSession();
            }
        }
        return domain_list;
    }

    /**
     * Both exits perform the same cleanup and publish the completion notification, so listeners
     * are told the migration ended even when doRun throws; the failure path clears the properties
     * named by messages 114 and 109, the normal path those named by 113 and 108.
     */
    @Override
    public void run() {
        String sessionId = "";
        try {
            sessionId = this.versionInterface.activateAdminSession();
            TdLog.info(messages[111]);
            doRun();
        } catch (Throwable t) {
            if (sessionId != null && !sessionId.isEmpty()) {
                this.versionInterface.deactivateAdminSession(sessionId);
            } else {
                this.versionInterface.deactivateAdminSession();
            }
            deleteExportIsRunningFile();
            System.clearProperty(messages[114]);
            System.clearProperty(messages[109]);
            this.versionInterface.publish(new InterBeanMigrationCompletedNotification(taskId));
            TdLog.info(messages[110]);
            // Rethrown after cleanup so the executor or caller still sees the failure.
            throw t;
        }
        if (sessionId != null && !sessionId.isEmpty()) {
            this.versionInterface.deactivateAdminSession(sessionId);
        } else {
            this.versionInterface.deactivateAdminSession();
        }
        deleteExportIsRunningFile();
        System.clearProperty(messages[113]);
        System.clearProperty(messages[108]);
        this.versionInterface.publish(new InterBeanMigrationCompletedNotification(taskId));
        TdLog.info(messages[112]);
    }

    /**
     * Progress starts at 7, the same base that updateConcurrentVerifyMachineCompleted adds its
     * per-server share to, and ends at 100 either way.
     */
    private void doRun() {
        taskId = this.versionInterface.createNewTask(messages[97], taskId, false);
        try {
            versionInterface.updateTask(taskId, TaskNotificationStatus.INPROGRESS, 7, messages[93]);
            String output = doRunVerifications();
            // If the result has no entry in statusResults, pair is null, reading pair.fst throws,
            // and the catch below marks the task failed with that exception's message.
            Pair<TaskNotificationStatus, String> pair = statusResults.get(output);
            this.versionInterface.updateTask(taskId, pair.fst, 100, String.format(messages[96], messages[92], pair.snd, upgradeStats.getVerifyReportPathMessage(remoteVerificationsFound, !apiUpgrade)));
        } catch (Exception e) {
            TdLog.error(logger, e, messages[94], new Object[0]);
            this.versionInterface.updateTask(taskId, TaskNotificationStatus.FAILED, 100, String.format(messages[91], messages[98], messages[95], e.getMessage(), upgradeStats.getVerifyReportPathMessage(remoteVerificationsFound, !apiUpgrade)));
        }
    }

    /**
     * Must run after all workers finish, since the summary reads each server's final remote
     * status; the report is regenerated so it includes the remote section.
     */
    private void addRemoteVerificationToUpgradeStats() {
        String result = createReportVerificationsSummery();
        upgradeStats.collectPostActionData(UpgradeProcess.REMOTE_VERIFICATIONS, messages[68], result);
        upgradeStats.generateVerificationsReport();
    }

    public String doRunVerifications() {
        // The provider is put into export mode before any verification runs on either path.
        verificationProvider.init(UpgradeVerificationProvider.UpgradeMode.EXPORT);
        String result;
        if (this.verifyAllServers && !versionInterface.isLogServer() && !versionInterface.isSmcBackup())
        {
            TdLog.info(messages[67]);
            runVerificationsConcurrently();
            // Mirrors the threshold in runVerificationsConcurrently: with a single server that
            // method already ran the local verification and no remote summary exists.
            if(serversByName.size() > 1){
                addRemoteVerificationToUpgradeStats();
            }
            result = defaultResult;
        }
        else {
            result = runVerificationsForCurrentServer();
        }
        return result;
    }

    /**
     * Builds one report entry per remote server and returns an overall result; the current server
     * is skipped because its result is already in the local report. Most cases overwrite the
     * overall result, so with mixed outcomes it comes from the last such server in the map's
     * unspecified iteration order; a warnings server changes it only while it still equals entry
     * 158.
     */
    private String createReportVerificationsSummery() {

        List<Map<String, Object>> remoteServersVerificationsList = new ArrayList<>(serversByName.size());
        String currentVerificationResult = messages[156];
        TdLog.info(logger, messages[142]);

        for (ServerToVerify verificationResult : serversByName.values()) {
            if (verificationResult.isCurrentServer()) {
                TdLog.info(logger, messages[139]);
                continue;
            }

            String status;
            String verificationPerServer;
            RemoteVerificationStatus vStatus = verificationResult.getRemoteVerificationStatus();
            // The default branch covers FAILED_TO_VERIFY and any status not listed, so a server
            // whose verification threw or produced unrecognised output is reported here.
            switch (vStatus) {
                case VERIFICATION_PASSED:
                    status = remoteVerificationReply(messages[159]);
                    break;
                case VERIFICATION_FAILED:
                    status = remoteVerificationReply(messages[134]);
                    currentVerificationResult = messages[144];
                    break;
                case VERIFICATION_SUCCEEDED_WITH_WARNINGS:
                    status = remoteVerificationReply(messages[137]);
                    if (currentVerificationResult.equals(messages[158])) {
                        currentVerificationResult = messages[152];
                    }
                    break;
                case NO_LICENSE:
                    status = messages[148];
                    currentVerificationResult = messages[149];
                    break;
                case NO_UPGRADE_TOOLS:
                    status = messages[135] + targetVersion + messages[143];
                    status += skipToolsCheckOnRemote ? "" : messages[150];
                    currentVerificationResult = messages[132];
                    break;
                case UNSUPPORTED_VERSION:
                    status = messages[138];
                    currentVerificationResult = messages[157];
                    break;
                default:
                    // A pointer to the tools log is added only when the output mentions it and the
                    // tools check was not skipped.
                    String toolsLog = (verificationResult.getVerificationOutput().contains(messages[153])) &&
                            !skipToolsCheckOnRemote ? messages[155] : "";
                    status = messages[154] + toolsLog + messages[133] + messages[140] + messages[141];
                    currentVerificationResult = messages[151];
                    break;
            }

            String reportPath = verificationResult.getReportPath();
            // Only servers whose report was copied back by runRemoteVerification have a report
            // path.
            if (!Strings.isNullOrEmpty(reportPath)) {
                status += messages[146] + reportPath;
            }

            verificationPerServer = status;
            TdLog.info(logger, messages[145], new Object[]{verificationResult.getName(), verificationPerServer});
            // Name plus IPv4 address, so two entries stay distinct even when servers share a name
            // across sources; the same key is passed both as identifier and as display name.
            String key = verificationResult.getName() + messages[136] + verificationResult.getIpAddress4();
            remoteServersVerificationsList.add((Map) upgradeStats.createUpgradeVerificationMap(key, vStatus.getName(),
                    verificationPerServer, key));
        }

        // The list is stored even when empty, replacing any earlier list; only a non-empty list
        // marks remote verifications as found.
        upgradeStats.getUpgradeStatsAllDomains().setRemoteServersVerificationsList(remoteServersVerificationsList);
        if (!remoteServersVerificationsList.isEmpty()) {
            TdLog.info(logger, messages[147]);
            this.remoteVerificationsFound = true;
        }
        return currentVerificationResult;
    }

    /**
     * Wraps the statusResults text for status in a fixed prefix and suffix, with a postfix that
     * differs only when status equals entry 86; a status missing from statusResults makes the
     * lookup throw.
     */
    private String remoteVerificationReply(String status) {
        String postfix = messages[86].equals(status) ? messages[88] : messages[90];
        String verificationStatus = new StringBuilder(messages[89]).
                append(statusResults.get(status).snd).append(postfix).
                append(messages[87]).toString();
        return verificationStatus;
    }

    /**
     * Blocking findings take precedence over warnings, and warnings over a pass; any Throwable,
     * including one from the CPDiag step, turns the result into the failure entry instead of
     * propagating.
     */
    private String runVerificationsForCurrentServer() {
        String verificationResult;
        try {
            verificationProvider.runVerifications(verificationEnvironment);
            if (verificationProvider.isBlockingVerificationFound()) {
                verificationResult = messages[104];
            } else if (verificationProvider.isWarningVerificationFound()) {
                verificationResult = messages[106];
            } else {
                verificationResult = messages[107];
            }
            upgradeStats.collectPostActionData(UpgradeProcess.EXPORT_VERIFICATIONS, messages[103], verificationResult);
            cpDiagHandler.VerifyStatsToCPDiag(upgradeStats.getUpgradeStatsAllDomains(), messages[105]);
        } catch (Throwable t) {
            TdLog.error(logger, messages[101], t);
            verificationResult = messages[99];
            upgradeStats.collectPostActionData(UpgradeProcess.EXPORT_VERIFICATIONS, messages[100], verificationResult);
            upgradeStats.generateVerificationsReport();
        }
        // Stored so the concurrent path can return the current server's outcome; this may run on a
        // worker thread while the main thread is waiting.
        defaultResult = verificationResult;
        TdLog.info(logger, messages[102], new Object[]{defaultResult});
        // Runs on both the success and failure paths, so a failure generates the report twice.
        upgradeStats.generateVerificationsReport();
        return verificationResult;
    }

    /**
     * getAllMachines must run first because the thread limit and the one-server fallback both
     * depend on serversByName.
     */
    private void runVerificationsConcurrently() {
        getAllMachines();
        int maxThreads = getMaxTasksNumberToRun();
        int serversNumber = serversByName.size();
        if (serversNumber > 1) {
            upgradeStats.startRemoteVerifications();
            // Start verifications for up to the maximum number of servers; the rest wait in the pending queue
            // and are started one by one as running verifications complete.
            for (ServerToVerify verifiedServer : serversByName.values()) {
                if (runningCount.get() < maxThreads) {
                    runningCount.incrementAndGet();
                    startConcurrentMachineVerification(verifiedServer);
                } else {
                    TdLog.info(logger, messages[46], verifiedServer.getIpAddress4(), verifiedServer.getName());
                    pendingServers.add(verifiedServer);
                }
            }
            // Wait for all workers to finish
            waitForAllConcurrentMachineVerificationsToComplete(serversNumber, maxThreads);
        } else {
            TdLog.info(logger, messages[47]);
            // With one server or none there is nothing remote to verify, so the local verification
            // runs directly on this thread and no workers are started.
            runVerificationsForCurrentServer();
        }
    }

    /**
     * The current MDS goes straight into serversByName while other servers collect in a separate
     * map, so the early return below discards them all; that return also skips the log server and
     * backup lookup. The cursor is closed in finally on every path.
     */
    @Transactional
    private void getAllMachines() {
        Iterable<CpNetworkObject> networkObjects = null;
        Map<String, ServerToVerify> otherServersByName = new ConcurrentHashMap<>();

        try {
            networkObjects = this.versionInterface.buildNamedQueryByDomainAndReturnCursor(CpNetworkObject.class, messages[2],
                    new HashMap<String, Object>(), true);
            // Network objects are matched to the current MDS by object id, not by name or address.
            CPUUID currentMdsId = versionInterface.getCurrentMds().getObjId();
            for (CpNetworkObject network : networkObjects) {
                boolean localServer = network.getObjId().equals(currentMdsId);

                // In a multi-domain environment, an object without a legacy object is verified only when it is
                // the current MDS, and then it is the only server verified.
                if (this.versionInterface.isMultiDomain() && network.getLegacyObject() == null) {
                    if (localServer) {
                        TdLog.info(logger, messages[1]);
                        serversByName.clear();
                        serversByName.put(network.getName(),
                                new ServerToVerify(network.getName(), network.getIpAddress4(), true));
                        return;
                    } else {
                        TdLog.info(messages[0], network.getName());
                        continue;
                    }
                }

                if (localServer) {
                    serversByName.put(network.getName(),
                            new ServerToVerify(network.getName(), network.getIpAddress4(), true));
                } else {
                    otherServersByName.put(network.getName(),
                            new ServerToVerify(network.getName(), network.getIpAddress4(), false));
                }
            }

            // Other servers are merged only after the whole cursor is read, and only when no early
            // return occurred.
            serversByName.putAll(otherServersByName);
        } finally {
            if (networkObjects != null) {
                this.versionInterface.closeCursor(networkObjects);
            }
        }
        getAllLogServersAndSmcBackups();
    }

    /**
     * Adds one entry per row of a query against the system domain, reading three columns per row
     * in order: name, owning domain id and a property table. An empty or null result leaves
     * serversByName untouched.
     */
    private void getAllLogServersAndSmcBackups() {
        String query = new StringBuilder(messages[55]).
                append(ObjectsConstants.Domains.SYSTEM_DOMAIN).append(messages[59]).
                append(messages[56]).append(messages[58]).toString();

        List<Object[]> queryResults = this.versionInterface.query(query, new String[]{
                messages[54], messages[53], messages[51]
        });
        int numberOfLogServers = queryResults == null ? 0 : queryResults.size();
        TdLog.info(messages[52], numberOfLogServers);
        if (queryResults == null || queryResults.size() == 0) {
            TdLog.info(logger, messages[50]);
            return;
        }
        for (Object[] rs : queryResults) {
            String name = (String) rs[0];
            CPUUID ownedByDomain = CPUUID.fromString((String) rs[1]);
            Fwset systemPropertyTable = Fwset.fromString((String) rs[2]);
            // The address comes from the row's property table, and the fourth argument, the owning
            // domain's IP on the current MDS, later decides the context switch and the local-only
            // flag.
            ServerToVerify logServer = new ServerToVerify(name,
                    systemPropertyTable.getString(new String[]{messages[60]}),
                    false,
                    this.versionInterface.getDomainIpOnCurrentMds(ownedByDomain));
            serversByName.put(name, logServer);
            TdLog.info(messages[57], name, logServer.getIpAddress4(), logServer.getOwnedByDomain());
        }
    }

    /**
     * Runs on a worker thread, so it opens its own admin session instead of sharing the one from
     * run.
     */
    final void runMachineVerificationConcurrently(ServerToVerify vServer) {

        String sessionId = "";
        try {
            sessionId = this.versionInterface.activateAdminSession();
            if (vServer.isCurrentServer()) {
                TdLog.info(logger, messages[48], vServer.getName());
                runVerificationsForCurrentServer();
            } else {
                runRemoteVerification(vServer);
            }
        } finally {
            if (sessionId != null && !sessionId.isEmpty()) {
                this.versionInterface.deactivateAdminSession(sessionId);
            } else {
                this.versionInterface.deactivateAdminSession();
            }
        }
    }

    /**
     * The returned future is discarded; completion is known only through
     * updateConcurrentVerifyMachineCompleted.
     */
    private void startConcurrentMachineVerification(final ServerToVerify vServer) {
        TdLog.info(messages[49], vServer.getName());
        taskExecutor.submit(new MachineVerificationCallable(this).init(vServer));
    }

    /**
     * Synchronized so that polling the next pending server, counting the finish and marking the
     * server happen atomically across workers. A failed remote verification reports completion
     * from inside runRemoteVerification and then again from the worker; the isVerificationFinished
     * check makes the second call a no-op, so each server is counted once.
     */
    final synchronized void updateConcurrentVerifyMachineCompleted(final ServerToVerify vServer, boolean succeeded) {
        // Logs finishedCount + 1 because the increment happens further down.
        TdLog.info(logger, messages[71], vServer.getName(), finishedCount.get() + 1, succeeded);
        if (!serversByName.get(vServer.getName()).isVerificationFinished()) {
            TdLog.info(messages[69], vServer.getName());
            if (!pendingServers.isEmpty()) {
                ServerToVerify pendingServer = pendingServers.poll();
                runningCount.incrementAndGet();
                TdLog.info(logger, messages[72], pendingServer.getName());
                startConcurrentMachineVerification(pendingServer);
            } else {
                TdLog.info(logger, messages[75]);
            }
            int finished = finishedCount.incrementAndGet();
            vServer.setVerificationFinished(true);
            // Progress is 7 plus this server's share of the band; for example, 3 of 4 servers
            // finished with standaloneVerify gives 7 + 0.75 * 76 = 64, and without it 7 + 7.5 =
            // 14.5, truncated to 14.
            int taskProgress = (int) (7d + ((double) finished / serversByName.size() * (standaloneVerify ? 76d : 10d)));
            String taskMessage = new StringBuilder(messages[77]).append(finished).
                    append(messages[70]).append(serversByName.size()).append("").toString();
            TdLog.info(logger, messages[73], taskId, taskProgress, taskMessage);

            String sessionId = "";
            try {
                sessionId = versionInterface.activateAdminSession();
                versionInterface.updateTask(taskId, TaskNotificationStatus.INPROGRESS,
                        taskProgress, taskMessage);

                TdLog.info(logger, messages[76], taskId, taskProgress, taskMessage);
            } catch (Throwable e) {
                TdLog.error(logger, e, messages[74], new Object[]{taskId, e.getMessage()});
            } finally {
                if (sessionId != null && !sessionId.isEmpty()) {
                    this.versionInterface.deactivateAdminSession(sessionId);
                } else {
                    this.versionInterface.deactivateAdminSession();
                }
            }
        }
    }

    /**
     * Returns when every server has finished or the budget runs out; either way the caller goes on
     * to build the summary.
     */
    private void waitForAllConcurrentMachineVerificationsToComplete(int serversNumber, int maxThreads) {
        // Need to wait for all workers to complete. Implementing a "complete" check as an instance variable.
        // For monitoring progress also count how many completed.
        int maxCycles = ((int) Math.ceil((double) serversNumber / maxThreads));
        int getFlag = FlagsFileHandler.getFlagValueAsInt(messages[62]);
        // A positive flag value is taken as minutes and replaces the computed budget; zero or a
        // negative value keeps the computed one.
        int TotalTimeToWaitForThreadsToFinishMillis = getFlag > 0 ? getFlag * 1000 * 60 : maxWaitMillis * maxCycles;


        int timeToWaitToCheckThreadsIfTheyFinishedMillis = pollIntervalMillis;

        int currentTimeInMillis = 0;
        TdLog.info(logger, messages[61], serversNumber, TotalTimeToWaitForThreadsToFinishMillis / 1000);
        while (serversNumber > finishedCount.get() && currentTimeInMillis < TotalTimeToWaitForThreadsToFinishMillis) {
            TdLog.info(logger, messages[65], currentTimeInMillis / 1000);
            try {
                Thread.sleep(timeToWaitToCheckThreadsIfTheyFinishedMillis);
                currentTimeInMillis += timeToWaitToCheckThreadsIfTheyFinishedMillis;
            } catch (InterruptedException e) {
                TdLog.error(logger, messages[63], e);
            }
        }
        if (serversNumber > finishedCount.get()) {
            TdLog.error(logger, messages[64], TotalTimeToWaitForThreadsToFinishMillis / 1000);
        } else {
            TdLog.info(logger, messages[66], serversNumber);
        }
    }

    /**
     * Verifies one remote server from this machine and always records a RemoteVerificationStatus
     * on it, even after an exception. The registry context is switched to the server's owning
     * domain for the duration and restored in finally.
     */
    private void runRemoteVerification(ServerToVerify server) {
        TdLog.info(logger, messages[18], server.getName(), server.getIpAddress4());
        String currentDomainName = changeContext(server.getOwnedByDomain());
        int exitCode = -1;
        // The working-directory prefix is used only when the flag file exists, and it embeds the
        // server's address.
        String workingDir = FlagsFileHandler.exists(messages[30]) ? messages[25] + server.getIpAddress4() + messages[23] : "";
        String cpverifyPath = Paths.get(System.getenv(messages[26]), messages[31], messages[32]) +
                messages[41] + server.getIpAddress4() + messages[34];
        String output = "";
        RemoteVerificationStatus vStatus = RemoteVerificationStatus.FAILED_TO_VERIFY;
        try {
            // An unusable version reply makes getRemoteVersion throw, which lands in the catch
            // with the status still FAILED_TO_VERIFY.
            String rstr = getRemoteVersion(server, workingDir + cpverifyPath);
            if (ArrayUtils.contains(UpgradeVerificationProvider.staticStrings, rstr)) {
                vStatus = RemoteVerificationStatus.UNSUPPORTED_VERSION;
                server.setVerificationOutput(rstr);
            } else {
                boolean no_local = shouldAddVerifyLocalOnly(server, workingDir + cpverifyPath);
                String noUpgradeToolsStr = skipToolsCheckOnRemote ? messages[16] : "";
                String verifyLocalOnly = no_local ? messages[21] : "";
                String remoteVerifyTarGzString = messages[20] + rstr + messages[38];
                String verifyCommandLine = workingDir + cpverifyPath + remoteVerifyTarGzString +
                        File.separator + messages[24] +
                        File.separator + messages[33] + noUpgradeToolsStr + messages[28] +
                        verifyLocalOnly + messages[39] + targetVersion;
                TdLog.info(logger, messages[29], verifyCommandLine);

                // Run without waiting on an interactive terminal; the exit code and output are
                // stored on the server for the summary's default branch.
                CommandExecResult result = new CommandExec(new String[]{messages[22], messages[19], verifyCommandLine}).run(false);
                exitCode = result.getExitCode();
                output = result.getOutput();
                TdLog.info(logger, messages[40], output, result.getErrorOutput(), exitCode);
                server.setVerificationExitCode(exitCode);
                server.setVerificationOutput(output);
                String serverReportPath = getReportPathForMachine(server.getName());
                // String.replace swaps every occurrence of this server's version in the local
                // report directory for the remote version, giving the path the remote machine
                // would write to.
                String remoteReportFile = GenerateUpgradeReportTimerTask.localReportDir.replace(versionInterface.getServerVersion(), rstr);
                // A report path in the output, or exit code 0, means a report exists; only then is
                // it copied back and its local path recorded. Without a report, only the license
                // and tools cases change the status.
                if (output.contains(remoteReportFile) || exitCode == 0) {
                    if (exitCode == 0) {
                        vStatus = RemoteVerificationStatus.VERIFICATION_PASSED;
                    } else if (output.contains(statusResults.get(messages[35]).snd)) {
                        vStatus = RemoteVerificationStatus.VERIFICATION_SUCCEEDED_WITH_WARNINGS;
                    } else if (output.contains(messages[36])) {
                        vStatus = RemoteVerificationStatus.FAILED_TO_VERIFY;
                    } else {
                        vStatus = RemoteVerificationStatus.VERIFICATION_FAILED;
                    }
                    CpridUtil.getFile(server.getIpAddress4(), serverReportPath, remoteReportFile);
                    server.setReportPath(serverReportPath);
                } else {
                    if (output.contains(messages[37])) {
                        vStatus = RemoteVerificationStatus.NO_LICENSE;
                    } else if (output.contains(messages[17])) {
                        vStatus = RemoteVerificationStatus.NO_UPGRADE_TOOLS;
                    }
                }
            }

        } catch (Throwable t) {
            TdLog.error(logger, messages[27], server.getName(), t);
            // Reports completion as failed right away; the worker's later completion call is
            // ignored because the server is then marked finished.
            updateConcurrentVerifyMachineCompleted(server, false);
        } finally {
            changeContext(currentDomainName);
        }
        // Assigned after finally, so a server that threw keeps whichever status was set before the
        // failure.
        server.setRemoteVerificationStatus(vStatus);
    }

    /**
     * Servers with an owning domain, the log servers and backups from the second query, never get
     * the flag. For the rest, the flag is added unless the remote replies with a purely numeric
     * version below 997000770. A failed command, a non-numeric reply, or a number too large for an
     * int, whose parse throws and is caught below, all lead to true.
     */
    boolean shouldAddVerifyLocalOnly(ServerToVerify server, String cpverifyPath) {
        if (!Strings.isNullOrEmpty(server.getOwnedByDomain())) {
            return false;
        }
        // The remote reports its version; the flag is left out only for a numeric version below the threshold.
        String remoteVerifyVersionFlag = messages[79] + targetVersion + messages[81];

        cpverifyPath = cpverifyPath + remoteVerifyVersionFlag;
        String rstr = "";
        int exitCode = -1;

        TdLog.info(logger, messages[83], cpverifyPath);
        try {
            CommandExecResult result = new CommandExec(new String[]{messages[82], messages[84], cpverifyPath}).run(false);
            exitCode = result.getExitCode();
            rstr = result.getOutput();
            // The pattern in entry 78 is stripped as a regular expression, since replaceAll treats
            // its first argument as a regex.
            rstr = rstr.replaceAll(messages[78], "");
            TdLog.info(logger, messages[85], rstr, result.getErrorOutput(), exitCode);
            if (!Strings.isNullOrEmpty(rstr) && StringUtils.isNumeric(rstr)) {
                int remoteVersion = Integer.parseInt(rstr);
                if (remoteVersion < 997000770) {
                    return false;
                }
            }
        } catch (Throwable t) {
            TdLog.error(logger, messages[80], server.getName(), t);
        }
        return true;
    }

    /**
     * The second argument to run is an extra limit passed to CommandExec for this short query.
     * Output that is empty or lacks the flag text is turned into a CpmGeneralException; every
     * failure is logged and rethrown, so callers must treat an exception as an unusable remote.
     */
    private String getRemoteVersion(ServerToVerify server, String cpverifyPath) throws CommandExec.CommandExecException {
        String getRemoteVersionFlag = messages[128];
        String getRemoteVersionCommand = cpverifyPath + messages[123] + getRemoteVersionFlag + "";
        int exitCode = -1;
        String output = "";
        String remoteVersionStr = "";
        try {
            CommandExecResult result = new CommandExec(new String[]{messages[124], messages[122], getRemoteVersionCommand}).run(false, 5);
            exitCode = result.getExitCode();
            output = result.getOutput();
            TdLog.info(messages[125], new Object[]{exitCode, output, result.getErrorOutput()});
            if (Strings.isNullOrEmpty(output) || !output.contains(getRemoteVersionFlag)) {
                TdLog.error(logger, messages[126], server.getName());
                throw new CpmGeneralException(null, null, messages[127]);
            }
            String[] parts = output.split("");
            // The version is taken as the last piece of the split output and trimmed before it is
            // returned.
            remoteVersionStr = parts[parts.length - 1];

        } catch (Throwable t) {
            TdLog.error(logger, t, t.getMessage(), new Object[0]);
            throw t;
        }
        remoteVersionStr = remoteVersionStr.trim();
        return remoteVersionStr;

    }

    /**
     * Returns the domain active before the switch so the caller can restore it by passing it back;
     * a null or empty domain switches to the default MDS environment, which also makes restoring
     * an unset previous domain return to that default.
     */
    private String changeContext(String domain) {
        String previousDomain = (String) CpRegistry.getEnv().get(messages[14]);
        if (Strings.isNullOrEmpty(domain)) {
            CpRegistry.setMdsEnv();
        } else {
            CpRegistry.setMdsEnv(domain);
        }
        String currentDomain = (String) CpRegistry.getEnv().get(messages[15]);
        TdLog.info(messages[13], previousDomain, currentDomain);
        return previousDomain;
    }

    /**
     * Gets the path of the machine verification report.
     */
    private String getReportPathForMachine(String machineName) {
        // Every machine's report sits directly under the shared reports root, told apart only by
        // the machine name between a fixed prefix and suffix.
        String reportPathRoot = GenerateUpgradeReportTimerTask.reportsRoot;
        String reportPath = reportPathRoot + File.separator + messages[130] + machineName + messages[131];
        return reportPath;
    }

    /**
     * Runs the PUV script from the upgrade tools and returns the first line of its output.
     */
    public String runPuvScriptAndGetOutput() throws IOException, InterruptedException {
        String fileName = Paths.get(migrateUtils.getUpgradeToolsPath(this.targetVersion), messages[121], messages[120]).toString();
        Process p = Runtime.getRuntime().exec(fileName);
        // The script is waited for before its output is read; readLine returns null if the script
        // printed nothing.
        p.waitFor();
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line = reader.readLine();
        return line;
    }

    /**
     * Used as the concurrency limit in runVerificationsConcurrently and as the batch size in the
     * wait budget.
     */
    public int getMaxTasksNumberToRun(){
        return request.getMaxTasksNumberToRun(messages[160]);
    }

    public CPUUID getTaskId() {
        return taskId;
    }

    /**
     * Each entry is produced once, at class initialisation, by toScrambledChars followed by
     * unscrambleString. Code throughout the class refers to entries by position, so inserting or
     * removing one shifts every later index and changes the meaning of each use.
     */
    private static final String[] messages = {
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))
    };

    /**
     * These three accessors expose fixed entries of messages to other classes without an instance.
     */
    public static String getSuccessMsg() {
        return messages[161];
    }

    public static String getFailedMsg() {
        return messages[115];
    }

    public static String getSuccessWithWarningsMsg() {
        return messages[129];
    }

    /**
     * The file is deleted only if it exists, and the boolean result of delete is ignored, so a
     * failed deletion goes unreported.
     */
    private void deleteExportIsRunningFile() {

        String logsDirLocation = System.getenv(messages[119]);
        String exportIsRunningFilePath = logsDirLocation + File.separator + messages[117] + File.separator + messages[118];

        if (Files.exists(Paths.get(exportIsRunningFilePath))) {
            File exportIsRunningFile = new File(exportIsRunningFilePath);
            exportIsRunningFile.delete();
        }
    }

    /**
     * Runs the verification of one server on a worker thread and reports its completion to the task.
     */
    private static class MachineVerificationCallable implements Callable<String> {
        /**
         * Built once at class initialisation by the worker-specific pair of helpers below, which
         * use a different key set from the outer class.
         */
        private static final String[] logMessages = new String[]{
                unscrambleWorkerString(toScrambledWorkerChars("")),
                unscrambleWorkerString(toScrambledWorkerChars("")),
                unscrambleWorkerString(toScrambledWorkerChars(""))
        };

        private final ExportVerificationTask task;
        private ServerToVerify verify;
        boolean started = false;

        MachineVerificationCallable(ExportVerificationTask task) {
            this.task = task;
        }

        /**
         * Returns this so construction, init and submission fit in one expression.
         */
        public Callable<String> init(ServerToVerify verify) {
            this.verify = verify;
            return this;
        }

        /**
         * Every Throwable is caught so completion is always reported and the pending queue keeps
         * draining; succeeded is false only when runMachineVerificationConcurrently itself throws,
         * since remote failures are handled inside it.
         */
        @Override
        public String call() {
            boolean succeeded = false;
            try {
                TdLog.info(logMessages[2], this.verify.getIpAddress4(), this.verify.getName());
                task.runMachineVerificationConcurrently(this.verify);
                TdLog.info(logger, logMessages[1], this.verify.getName());
                succeeded = true;

            } catch (Throwable t) {
                TdLog.error(logger, logMessages[0], this.verify.getName(), t);
            }
            task.updateConcurrentVerifyMachineCompleted(this.verify, succeeded);

            return this.verify.getName();
        }

        /**
         * Converts the input to a char array; only a one-character input has that character XORed
         * with 'C' before unscrambling.
         */
        private static char[] toScrambledWorkerChars(String packed) {
            char[] chars = packed.toCharArray();
            if (chars.length == 1) {
                chars[0] ^= 'C';
            }
            return chars;
        }

        /**
         * XORs each char in place with a key chosen by its index modulo 5; for example, index 7
         * gives 7 % 5 = 2 and key 94. The resulting string is interned.
         */
        private static String unscrambleWorkerString(char[] scrambled) {
            for (int i = 0; i < scrambled.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 22;
                        break;
                    case 1:
                        key = 75;
                        break;
                    case 2:
                        key = 94;
                        break;
                    case 3:
                        key = 58;
                        break;
                    default:
                        key = 67;
                        break;
                }
                scrambled[i] = (char) (scrambled[i] ^ key);
            }
            return new String(scrambled).intern();
        }
    }

    /**
     * Same as the worker helper but with 'M': only a one-character input has its character XORed
     * before unscrambling.
     */
    private static char[] toScrambledChars(String packed) {
        char[] chars = packed.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 'M';
        }
        return chars;
    }

    /**
     * XORs each char in place with one of five keys chosen by index modulo 5; for example, index 6
     * gives 6 % 5 = 1 and key 85. The array passed in is changed, and the interned string is
     * returned.
     */
    private static String unscrambleString(char[] scrambled) {
        for (int i = 0; i < scrambled.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 77;
                    break;
            }
            scrambled[i] = (char) (scrambled[i] ^ key);
        }
        return new String(scrambled).intern();
    }
}
