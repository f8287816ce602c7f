/*
 * Tests the upgrade export code: the per-type filters that decide which objects of which domains
 * an export keeps, the ExclusionClasses rules for full and delta export, keeping a verify
 * request's API key out of the log, the failure paths of the IPS extender end and of export file
 * writing, and the task list manager that counts per-domain results and queues domain tasks. Most
 * filter tests build objects in memory through obj and call shouldBeExported directly. The
 * store-backed template test and the ExclusionClasses bean test use one application context,
 * started before all tests and closed after them. Each task list test builds its own manager
 * through manager().
 */
package com.velrino.management.upgrade.export.internal;

import static org.junit.Assert.*;

import com.velrino.blades_common.objects.GlobalDomainAssignmentTemplate;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ngm_api.db_sync.DbSyncStatus;
import com.velrino.management.coresvc.ngm_api.install_policy.InstallStatus;
import com.velrino.management.dle.annotations.DleType;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.dlecommon.ngm_api.MirrorObject;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.mgmt_blade.objects.GlobalDomainAssignment;
import com.velrino.management.object_store.ObjectStoreSessionImpl;
import com.velrino.management.plugins_manager.PluginsManager;
import com.velrino.management.threat.upgrade_export.IpsDomainExportExtender;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.GenerateUpgradeReportTimerTask;
import com.velrino.management.upgrade.common.UpgradeStatsUtils;
import com.velrino.management.upgrade.export.internal.tasks.*;
import com.velrino.management.upgrade.objects.DomainServerUpgradeStatus;
import com.velrino.objects.DomainFolder;
import com.velrino.objects.classes.dummy.CpmiObjectCkp;
import com.velrino.objects.rulebase.RulebaseRule;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public class ExportTest {

    /** A type the delta export must leave out: its objects are not kept in the object store. */
    @DleType(tableType = DleType.TableType.NON_OS)
    public static class NonOsThing extends DleObject {
    }

    /**
     * Shared by every test in the class; start() must run first, so only tests that need
     * store-backed beans read it.
     */
    private static GenericApplicationContext ctx;

    @BeforeClass
    public static void start() {
        // The started context supplies the objectStoreSession, versionIndependentInterface and
        // exclusionClasses beans used below.
        ctx = new PluginsManager().start();
    }

    @AfterClass
    public static void stop() {
        // The context and its parent are closed separately; the cast assumes the parent is a
        // ConfigurableApplicationContext.
        ctx.close();
        ((ConfigurableApplicationContext) ctx.getParent()).close();
    }

    /**
     * Gives the object a fresh random id and the given domain, which may be null, and returns the
     * same instance so a call can build and set up an object in one expression.
     */
    private static <T extends DleObject> T obj(T o, CPUUID domain) {
        o.setObjId(CPUUID.randomCPUUID());
        o.setDomainId(domain);
        return o;
    }

    @Test
    public void domainListFiltersKeepOnlyObjectsOfTheExportedDomains() {
        CPUUID d1 = CPUUID.randomCPUUID(), d2 = CPUUID.randomCPUUID();
        List<CPUUID> domains = Collections.singletonList(d1);
        DomainFolder folder = obj(new DomainFolder(), d2);   // the folder's own domain does not count
        folder.setDomainOfFolder(d1);
        assertTrue(new DomainFolderObjectFilter(domains).shouldBeExported(folder));
        folder.setDomainOfFolder(d2);
        assertFalse(new DomainFolderObjectFilter(domains).shouldBeExported(folder));
        MirrorObject mirror = obj(new MirrorObject(), d1);   // a mirror goes by its original's domain
        mirror.setOriginalDomainId(d2);
        assertFalse(new MirrorObjectFilter(domains).shouldBeExported(mirror));
        mirror.setOriginalDomainId(d1);
        assertTrue(new MirrorObjectFilter(domains).shouldBeExported(mirror));
        GlobalDomainAssignment gda = obj(new GlobalDomainAssignment(), d1);
        gda.setGlobalDomain(d1);
        gda.setAssignedDomain(d2);
        assertFalse(new GlobalDomainAssignmentObjectFilter(domains).shouldBeExported(gda));
        gda.setAssignedDomain(d1);
        assertTrue(new GlobalDomainAssignmentObjectFilter(domains).shouldBeExported(gda));
        assertTrue(new ObjectRelevantDomainIdFilter(domains, null).shouldBeExported(obj(new DleObject(), d1)));
        assertFalse(new ObjectRelevantDomainIdFilter(domains, null).shouldBeExported(obj(new DleObject(), d2)));
        // an install status of another domain is dropped before any query
        InstallStatus status = obj(new InstallStatus(), d2);
        assertFalse(new InstallStatusObjectFilter(new ArrayList<WorkSession>(), null, d1).shouldBeExported(status));
        // the default filter passes anything; no filter imports
        assertTrue(new DefaultObjectFilter(domains, null).shouldBeExported("anything"));
        assertFalse(new DefaultObjectFilter(domains, null).shouldBeImported(folder));
        // A flag is used instead of fail() inside the try, because fail() throws AssertionError
        // too and the catch below would swallow it.
        boolean refused = false;
        try {
            // The filter is given a MirrorObject where it expects a DomainFolder and is required
            // to throw AssertionError instead of returning false.
            new DomainFolderObjectFilter(domains).shouldBeExported(mirror);   // an object of another type
        } catch (AssertionError expected) {
            refused = true;
        }
        assertTrue(refused);
    }

    @Test
    public void serverFiltersGoByMdsAndByTheDomainOfTheLegacyObject() {
        CPUUID d1 = CPUUID.randomCPUUID(), d2 = CPUUID.randomCPUUID();
        CPUUID mds1 = CPUUID.randomCPUUID(), mds2 = CPUUID.randomCPUUID();
        List<CPUUID> domains = Collections.singletonList(d1);
        DomainServer onMds1 = obj(new DomainServer(), d1);
        onMds1.setDomain(d1);
        onMds1.setMds(mds1);
        DomainServer onMds2 = obj(new DomainServer(), d1);
        onMds2.setDomain(d1);
        onMds2.setMds(mds2);
        DomainServer otherDomain = obj(new DomainServer(), d2);
        otherDomain.setDomain(d2);
        otherDomain.setMds(mds1);
        // With domains [d1] and MDS list [mds1], only onMds1 passes: onMds2 fails the MDS check
        // and otherDomain fails the domain check although it sits on mds1.
        DomainServerForSMCBackupObjectFilter backup = new DomainServerForSMCBackupObjectFilter(domains, Arrays.asList(mds1), null);
        assertTrue(backup.shouldBeExported(onMds1));
        assertFalse(backup.shouldBeExported(onMds2));
        assertFalse(backup.shouldBeExported(otherDomain));
        // DomainServerObjectFilter: only the servers on the current MDS
        final CpNetworkObject current = obj(new CpNetworkObject(), d1);
        current.setObjId(mds2);
        // The proxy fails the test on any call other than getCurrentMds and returns the object
        // whose id is mds2, so the filter is expected to compare each server's MDS with that id.
        VersionIndependentInterface vi = (VersionIndependentInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {VersionIndependentInterface.class}, (p, m, a) -> {
                    assertEquals("getCurrentMds", m.getName());
                    return current;
                });
        assertTrue(new DomainServerObjectFilter(domains, vi).shouldBeExported(onMds2));
        assertFalse(new DomainServerObjectFilter(domains, vi).shouldBeExported(onMds1));
        // CpNetworkObjForSMCBackupFilter: every MDS, else the domain of the legacy object
        CpNetworkObject mdsObj = obj(new CpNetworkObject(), d2);
        mdsObj.setMds(true);
        CpNetworkObject gw = obj(new CpNetworkObject(), d2);
        Map<CPUUID, DleObject> legacy = new HashMap<CPUUID, DleObject>();
        // The legacy map is handed over empty and filled later; the results at 144 and 146 show
        // the filter reads the map and the legacy object's domain at call time, not at
        // construction.
        CpNetworkObjForSMCBackupFilter nw = new CpNetworkObjForSMCBackupFilter(domains, null, legacy, null);
        assertTrue(nw.shouldBeExported(mdsObj));
        assertFalse(nw.shouldBeExported(gw));   // no legacy object
        CpmiObjectCkp cpmi = obj(new CpmiObjectCkp(), d1);
        legacy.put(gw.getObjId(), cpmi);
        assertTrue(nw.shouldBeExported(gw));
        cpmi.setDomainId(d2);
        assertFalse(nw.shouldBeExported(gw));
    }

    @Test
    public void assignmentTemplateFilterFollowsTheAssignmentInTheStore() {
        CPUUID d1 = CPUUID.randomCPUUID(), d2 = CPUUID.randomCPUUID();
        // Objects added here stay in the shared store until removed at the end of the test.
        ObjectStoreSessionImpl store = (ObjectStoreSessionImpl) ctx.getBean("objectStoreSession");
        VersionIndependentInterface vi = (VersionIndependentInterface) ctx.getBean("versionIndependentInterface");
        GlobalDomainAssignment gda = obj(new GlobalDomainAssignment(), d1);
        gda.setAssignedDomain(d1);
        store.add(gda);
        GlobalDomainAssignmentTemplate template = obj(new GlobalDomainAssignmentTemplate(), d2);
        template.setAssignmentId(gda.getObjId());
        // The template sits in d2, yet it passes while the assignment it points to is assigned to
        // d1, so the filter goes by the stored assignment's domain, not the template's own.
        GlobalDomainAssignmentTemplateObjectFilter filter = new GlobalDomainAssignmentTemplateObjectFilter(Arrays.asList(d1), vi);
        assertTrue(filter.shouldBeExported(template));
        // Changed on the same instance already added; the filter is expected to see the change
        // without a new add.
        gda.setAssignedDomain(d2);
        assertFalse(filter.shouldBeExported(template));
        template.setAssignmentId(CPUUID.randomCPUUID());   // assignment not found: not exported, no throw
        assertFalse(filter.shouldBeExported(template));
        store.remove(gda);
    }

    @Test
    public void exclusionClassesRules() {
        ExclusionClasses ex = new ExclusionClasses();
        ex.setConfigExcludedClassesFromExport(Collections.singleton(DomainFolder.class.getName()));
        ex.setExcludedPackages(Collections.singleton(CpNetworkObject.class.getPackage().getName()));
        // init must run after the setters, since the checks below rely on the configured class and
        // package being applied.
        ex.init();
        // full export: configured class, built-in excluded types and their subclasses, configured package, unknown class
        assertFalse(ex.isRelevantForFullExport(DomainFolder.class.getName()));
        assertFalse(ex.isRelevantForFullExport(RulebaseRule.class.getName()));
        assertFalse(ex.isRelevantForFullExport(DbSyncStatus.class.getName()));
        // DomainServer is excluded here only through the configured package, which is
        // CpNetworkObject's package.
        assertFalse(ex.isRelevantForFullExport(DomainServer.class.getName()));
        assertFalse(ex.isRelevantForFullExport("no.such.Clazz"));
        assertTrue(ex.isRelevantForFullExport(MirrorObject.class.getName()));
        // delta export: only object-store types (DleType not NON_OS) outside excluded packages and classes
        assertTrue(ex.isRelevantForDeltaExport(DomainServerUpgradeStatus.class.getName()));
        assertFalse(ex.isRelevantForDeltaExport(NonOsThing.class.getName()));
        // MirrorObject passes for full export but not for delta export, so the two checks apply
        // different rules to the same class.
        assertFalse(ex.isRelevantForDeltaExport(MirrorObject.class.getName()));
        assertFalse(ex.isRelevantForDeltaExport(DomainFolder.class.getName()));
        // Only the configured class is reported; built-in exclusions and package rules do not
        // appear in this list.
        assertEquals(Collections.singletonList(DomainFolder.class.getName()), ex.getExcludedClassesForDeltaExport());
        ExclusionClasses byPackage = new ExclusionClasses();
        // A second instance excludes DomainServerUpgradeStatus's package, showing the package rule
        // that let it pass at 182 also applies to delta export.
        byPackage.setExcludedPackages(Collections.singleton(DomainServerUpgradeStatus.class.getPackage().getName()));
        byPackage.init();
        assertFalse(byPackage.isRelevantForDeltaExport(DomainServerUpgradeStatus.class.getName()));
        // the bean of the started context has run its init
        ExclusionClasses bean = (ExclusionClasses) ctx.getBean("exclusionClasses");
        assertFalse(bean.isRelevantForFullExport(RulebaseRule.class.getName()));
        // DomainFolder passes for the bean, since the class exclusion configured at 171 belongs to
        // the local instance only.
        assertTrue(bean.isRelevantForFullExport(DomainFolder.class.getName()));
        assertFalse(bean.isExcluded(new DomainFolder()));   // no exclusion strategy for the type
    }

    @Test
    public void theApiKeyOfAVerifyRequestIsNotLogged() {
        // Collects the message of every record that reaches TdLog's java.util.logging logger, so
        // the test relies on TdLog logging under its class name.
        final StringBuilder logged = new StringBuilder();
        java.util.logging.Handler handler = new java.util.logging.Handler() {
            public void publish(LogRecord r) { logged.append(r.getMessage()).append('\n'); }
            public void flush() { }
            public void close() { }
        };
        Logger log = Logger.getLogger(TdLog.class.getName());
        log.addHandler(handler);
        try {
            // every key of the request is named by a blank here, the API key's too
            new UpgradeSvcImpl().verifyDb("{\"\":\"the-api-key\"}");
            fail("the blank-named task id is read from the same value and is no id");
        } catch (IllegalArgumentException expected) {
        } finally {
            // Removed in finally so the handler does not keep collecting in later tests whether or
            // not verifyDb throws.
            log.removeHandler(handler);
        }
        // Checks that something was logged, so the absence check below is not passed just because
        // nothing reached the handler.
        assertTrue(logged.length() > 0);
        assertFalse(logged.toString().contains("the-api-key"));
    }

    @Test
    public void aFailedIpsExportEndReachesTheDomainExport() throws Exception {
        IpsDomainExportExtender extender = new IpsDomainExportExtender();
        ExportDomainTaskRequest request = new ExportDomainTaskRequest();
        // A fresh temporary directory gives init a valid output base, so the failure comes from
        // endExportDomain and not from a missing directory.
        request.setBaseOutputDir(Files.createTempDirectory("ips").toString());
        extender.init(request);
        try {
            extender.endExportDomain();   // nothing begun: no revision data and no uid mapping to write
            fail("the export end failed and said nothing");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void exportObjectsThatCannotBeWrittenFailTheExport() {
        try {
            // Writes under this directory are expected to fail, and the test requires the
            // IOException to reach the caller instead of the write returning normally.
            new ExportFileUtils("full", "/dev").writeExportObjects(   // every write fails: the disk is full
                    Collections.singletonList(obj(new DomainBase(), null)), false, DomainBase.class, false);
            fail("the objects were not written and the export said nothing");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void finalizeExportWithoutAReportTaskGoesOn() {
        // Passes as long as no exception escapes, with no report task set on the stats object.
        new UpgradeStatsUtils().startFinalizeExport();   // the initial data collection made no report task
    }

    /** Records what the task list manager asks of its handler. */
    private static class Handler implements TaskHandler {
        /**
         * Domains in the order the manager asked to start them; the queueing test compares this
         * list.
         */
        final List<DomainBase> started = new ArrayList<DomainBase>();
        /**
         * Each completion notification; the completion test expects exactly one per task list.
         */
        final List<TasksCompletionNotification> done = new ArrayList<TasksCompletionNotification>();

        public void startDomainTask(DomainBase domain, CPUUID taskId, String outputDirectory) { started.add(domain); }

        /**
         * Allowing a single task at a time is what makes the second domain queue in the queueing
         * test.
         */
        public int getMaxTasksNumberToRun() { return 1; }

        public void completeTask(TasksCompletionNotification n) { done.add(n); }
    }

    /**
     * Each call builds a new manager and stats object, so counts and failure state from one task
     * list do not carry into the next.
     */
    private static UpgradeTaskListManager manager() {
        UpgradeStatsUtils stats = new UpgradeStatsUtils();
        stats.setGenerateUpgradeReportTimerTask(new GenerateUpgradeReportTimerTask(new HashMap<>(), "", ""));
        UpgradeTaskListManager m = new UpgradeTaskListManager();
        m.setUpgradeStatsUtils(stats);
        return m;
    }

    @Test
    public void taskListCompletesOnceEveryDomainReportedAndAFailureSticks() throws Exception {
        UpgradeTaskListManager m = manager();
        Handler h = new Handler();
        CPUUID d1 = CPUUID.randomCPUUID(), d2 = CPUUID.randomCPUUID();
        // With a null id the manager makes one and returns it; the true flag comes back as
        // isDoNotArchive at 286.
        CPUUID ok = m.init(2, "/out", "ok.tgz", h, null, true, "");
        assertNotNull(ok);
        // The return value is the number of distinct domains reported so far for the task.
        assertEquals(1, m.addTask(ok, 1L, ExportTaskStatus.SUCCESS, d1, "m1"));
        // Pins the progress value reported after one of two domains has succeeded.
        assertEquals(58.0, m.taskProgress(ok), 1e-9);
        assertEquals(1, m.addTask(ok, 1L, ExportTaskStatus.SUCCESS, d1, "again"));   // same domain counts once
        assertTrue(h.done.isEmpty());
        // The second distinct domain meets the count of 2 given to init, which triggers exactly
        // one completeTask carrying init's directory, file name and id.
        assertEquals(2, m.addTask(ok, 2L, ExportTaskStatus.SUCCESS, d2, "m2"));
        assertEquals(1, h.done.size());
        TasksCompletionNotification n = h.done.get(0);
        assertEquals(ExportTaskStatus.SUCCESS, n.getStatus());
        assertEquals("/out", n.getOutputDirectory());
        assertEquals("ok.tgz", n.getOutputFileName());
        assertEquals(ok, n.getTaskId());
        assertTrue(n.isDoNotArchive());

        m = manager();   // a fresh manager: see report on the shared timer task
        CPUUID given = CPUUID.randomCPUUID();
        Handler h2 = new Handler();
        // A given id is returned unchanged rather than replaced.
        assertEquals(given, m.init(2, "/o2", "f.tgz", h2, given, false, ""));
        m.addTask(given, 1L, ExportTaskStatus.FAILURE, d1, "boom");
        m.addTask(given, 1L, ExportTaskStatus.SUCCESS, d1, "late success");   // ignored after a failure
        // This reply completes the list, yet the notification keeps FAILURE and the failing
        // reply's comment, so the later successes changed neither.
        m.addTask(given, 2L, ExportTaskStatus.SUCCESS, d2, "fine");
        assertEquals(ExportTaskStatus.FAILURE, h2.done.get(0).getStatus());
        assertEquals("boom", h2.done.get(0).getComments());
    }

    @Test
    public void taskListQueuesDomainsBeyondTheMaximumAndRefusesUnknownTasks() throws Exception {
        UpgradeTaskListManager m = manager();
        Handler h = new Handler();
        // Two domains are expected while the handler allows one running task, which sets up the
        // queue.
        CPUUID id = m.init(2, "/out", "f.tgz", h, null, false, "");
        DomainBase a = obj(new DomainBase(), null), b = obj(new DomainBase(), null);
        m.startDomainTask(1, a, id);   // within the maximum (1): started at once
        m.startDomainTask(2, b, id);   // over it: queued
        assertEquals(Arrays.asList(a), h.started);
        // A domain's success frees a slot, and the manager then starts the next queued domain
        // through the handler.
        m.addTask(id, 1L, ExportTaskStatus.SUCCESS, a.getObjId(), "");   // a finished: the queued one starts
        assertEquals(Arrays.asList(a, b), h.started);
        m.addTask(id, 2L, ExportTaskStatus.SUCCESS, b.getObjId(), "");
        assertEquals(Arrays.asList(a, b), h.started);   // queue empty: nothing more starts
        // A null task id is ignored and returns 0 instead of throwing.
        assertEquals(0, m.addTask(null, 1L, ExportTaskStatus.SUCCESS, a.getObjId(), ""));
        CPUUID unknown = CPUUID.randomCPUUID();
        try {
            m.addTask(unknown, 1L, ExportTaskStatus.SUCCESS, a.getObjId(), "");
            fail("unknown task accepted");
        } catch (RuntimeException expected) {
            // The error message is expected to end with the unknown id, so a failed lookup names
            // the task.
            assertTrue(expected.getMessage().endsWith(unknown.toString()));
        }
    }
}
