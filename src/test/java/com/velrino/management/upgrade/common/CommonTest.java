/*
 * Tests three parts of the upgrade code: which verifications the provider selects for a server,
 * phase and environment, the order in which it runs them and how it sorts their outcomes, and the
 * class sorter and extra-data handlers. Each provider gets its own small Spring context holding
 * only the given probe classes, a proxy standing in for the server, and a sorter whose Reflections
 * scan is set by reflection. Probes record their display name in the static RAN list, so tests
 * that check run order clear it first. Beans looked up by name come from one context that the
 * plugins manager starts once for the whole class.
 */
package com.velrino.management.upgrade.common;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.reflections.Reflections;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.EnvVariablesMgr;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.mgmt_blade.objects.LocalDomain;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.plugins_manager.PluginsManager;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunBefore;
import com.velrino.management.upgrade.common.verify.*;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationProvider.UpgradeMode;
import com.velrino.management.upgrade.common.verify.anno.RunDependsOn;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.DomainServerDirectoryUpgradeVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.LogsPerDayUpgradeVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.ModifiedInspectFilesUpgradeVerification;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.objects.*;

/** Verification selection and order (007 verify), the class sort, and the extra-data round trip. */
public class CommonTest {

    /**
     * Started once before all tests and closed after them; the extra-data service and the version
     * independent interface are taken from it by bean name.
     */
    private static GenericApplicationContext context;
    /**
     * Shared by every probe across all tests; tests that assert run order clear it right before
     * runVerifications, or names from earlier runs would remain.
     */
    private static final List<String> RAN = new ArrayList<>();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() { context = new PluginsManager().start(); }

    @AfterClass
    public static void stop() { context.close(); }

    // ---- small verifications of the test; each answers the result and severity given to it ----
    public abstract static class Probe implements UpgradeVerification {
        /**
         * Tests change these fields on the bean instances held by the provider's own context,
         * which are the same objects the provider runs.
         */
        UpgradeVerificationResult result = UpgradeVerificationResult.PASS;
        UpgradeVerificationFailureSeverity severity = UpgradeVerificationFailureSeverity.ERROR;
        public UpgradeVerificationResult verify(UpgradeVerificationEnvironment env) {
            // The name is recorded before the result is checked, so a probe that throws still
            // appears in RAN, as Post does in the order test.
            RAN.add(getDisplayName());
            // A null result turns the probe into one that throws; its message "broken <name>" is
            // what the provider stores for that verification, with a leading newline.
            if (result == null) throw new IllegalStateException("broken " + getDisplayName());
            return result;
        }
        public String getVerificationFailureMessage() { return "msg " + getDisplayName(); }
        public UpgradeVerificationAction[] getVerifyAction() { return new UpgradeVerificationAction[0]; }
        /**
         * The simple class name, such as "VA", is what RAN and the name-keyed results hold.
         */
        public String getDisplayName() { return getClass().getSimpleName(); }
        public UpgradeVerificationFailureSeverity getVerificationFailureSeverity() { return severity; }
    }
    /**
     * The four annotated probes each differ in one attribute of RunVerification (setup, HA state
     * or phase), so each selection check varies a single condition.
     */
    @RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION, setup = UpgradeVerificationSetup.MDS)
    public static class OnMds extends Probe { }
    @RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION, setup = UpgradeVerificationSetup.SMART_1_CLOUD)
    public static class OnCloud extends Probe { }
    @RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION, haState = UpgradeVerificationHaState.STANDBY)
    public static class OnStandby extends Probe { }
    @RunVerification(phase = UpgradeVerificationActionPhase.IMPORT_ACTION)
    public static class OnImport extends Probe { }
    /**
     * These probes carry no RunVerification; the order tests place them in the provider's lists by
     * hand.
     */
    public static class Pre extends Probe { }
    public static class Post extends Probe { }
    public static class VA extends Probe { }
    /**
     * In the order test VD fails, so VB is never run and is reported among the warnings instead.
     */
    @RunDependsOn(types = VD.class)
    public static class VB extends Probe { }
    @RunBefore(types = VA.class)
    public static class VC extends Probe { }
    public static class VD extends Probe { }
    /**
     * VD2 is a subtype of VD, so sort relations stated for VD also bind VD2.
     */
    public static class VD2 extends VD { }
    @RunAfter(types = VA.class)
    public static class VE extends Probe { }

    /** A server whose kind and HA answers are given by name; every other answer is false / null. */
    private static VersionIndependentInterface server(final Object... answers) {
        // The arguments alternate method name and answer: server("isMultiDomain", true) makes
        // isMultiDomain() return true; an odd count throws ArrayIndexOutOfBoundsException on the
        // last name.
        final Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < answers.length; i += 2) map.put((String) answers[i], answers[i + 1]);
        // An unanswered method whose return type is a primitive other than boolean gets null from
        // the handler, which the proxy cannot unbox and so fails on the call.
        return (VersionIndependentInterface) Proxy.newProxyInstance(CommonTest.class.getClassLoader(),
                new Class<?>[]{VersionIndependentInterface.class}, (p, m, a) ->
                        map.containsKey(m.getName()) ? map.get(m.getName()) : m.getReturnType() == boolean.class ? Boolean.FALSE : null);
    }

    private static UpgradeSortClassesUtil sorter() throws Exception {
        // init() scans a package named by a blank (fails); give the sorter the scan it would hold
        UpgradeSortClassesUtil util = new UpgradeSortClassesUtil();
        // The private field is replaced so that the scan covers only this test's package, where
        // the probes and their annotations are declared.
        Field f = UpgradeSortClassesUtil.class.getDeclaredField("reflections");
        f.setAccessible(true);
        f.set(util, new Reflections(CommonTest.class.getPackage().getName()));
        return util;
    }

    private static UpgradeVerificationProvider provider(VersionIndependentInterface vii, UpgradeMode mode,
                                                        Class<?>... verifications) throws Exception {
        // A fresh context per provider holds only the given verification classes, so the selection
        // sees nothing else.
        GenericApplicationContext ctx = new GenericApplicationContext();
        for (Class<?> c : verifications) {
            String n = c.getSimpleName();
            // The bean name is the simple name with its first letter lowered, for example OnMds
            // becomes "onMds".
            ctx.registerBeanDefinition(Character.toLowerCase(n.charAt(0)) + n.substring(1), new RootBeanDefinition(c));
        }
        // refresh creates the singletons before the provider reads beans from the context.
        ctx.refresh();
        UpgradeVerificationProvider p = new UpgradeVerificationProvider();
        p.setApplicationContext(ctx);
        p.setVersionIndependentInterface(vii);
        p.setUpgradeSortClassesUtil(sorter());
        // init(mode) is called last, after the context, server and sorter are all set on the
        // provider.
        p.init(mode);
        return p;
    }

    /** Selected = reaches the method check, whose system property is named by a blank (IllegalArgumentException). */
    private static boolean selected(UpgradeVerificationProvider p, UpgradeVerificationEnvironment env) {
        // Any other exception passes through and fails the test; a non-empty list returned without
        // the exception fails the assertion rather than counting as selected.
        try {
            assertTrue(p.getUpgradeVerifications(env).isEmpty());
            return false;
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    @Test
    public void verificationsAreSelectedByPhaseServerSetupAndHaState() throws Exception {
        UpgradeVerificationEnvironment env = new UpgradeVerificationEnvironment();
        // This server answers only isActiveManagement, so it is not multi-domain and counts as
        // active.
        VersionIndependentInterface smcActive = server("isActiveManagement", true);
        VersionIndependentInterface mds = server("isMultiDomain", true);
        assertFalse(selected(provider(smcActive, UpgradeMode.EXPORT, OnMds.class), env));
        assertTrue(selected(provider(mds, UpgradeMode.EXPORT, OnMds.class), env));
        // an SMC backup and a log server are not MDS even when multi-domain is answered
        assertFalse(selected(provider(server("isMultiDomain", true, "isSmcBackup", true), UpgradeMode.EXPORT, OnMds.class), env));
        assertFalse(selected(provider(server("isMultiDomain", true, "isLogServer", true), UpgradeMode.EXPORT, OnMds.class), env));
        assertFalse(selected(provider(smcActive, UpgradeMode.EXPORT, OnCloud.class), env));
        // The environment, not the server, decides the Smart-1 Cloud setup; env is shared, so
        // every later call in this test sees the flag set.
        env.setSmart1Cloud(true);
        assertTrue(selected(provider(smcActive, UpgradeMode.EXPORT, OnCloud.class), env));
        // phase: an import verification is not among the export ones, and the other way round
        assertFalse(selected(provider(smcActive, UpgradeMode.EXPORT, OnImport.class, OnMds.class), env));
        assertTrue(selected(provider(smcActive, UpgradeMode.IMPORT, OnImport.class, OnMds.class), env));
        // HA state: a standby-only verification is dropped on the active server, kept on a standby
        assertFalse(selected(provider(smcActive, UpgradeMode.EXPORT, OnStandby.class), env));
        // server() answers false to isActiveManagement, so it is treated as a standby.
        assertTrue(selected(provider(server(), UpgradeMode.EXPORT, OnStandby.class), env));
        // On a multi-domain server the HA state comes from comparing the current legacy MDS id
        // with the active one for the domain: equal ids mean active, so the standby probe is
        // dropped; different ids mean standby, so it is kept.
        CPUUID mine = CPUUID.randomCPUUID();
        assertFalse(selected(provider(server("isMultiDomain", true, "getCurrentLegacyMdsId", mine,
                "getActiveLegacyMdsIdForDomain", mine), UpgradeMode.EXPORT, OnStandby.class), env));
        assertTrue(selected(provider(server("isMultiDomain", true, "getCurrentLegacyMdsId", mine,
                "getActiveLegacyMdsIdForDomain", CPUUID.randomCPUUID()), UpgradeMode.EXPORT, OnStandby.class), env));
        try { // an MDS export with no active MDS for the global domain cannot tell its HA state
            provider(mds, UpgradeMode.EXPORT, OnStandby.class).getUpgradeVerifications(env);
            fail();
        } catch (CpmGeneralException expected) { }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void verificationsRunInPhaseAndAnnotationOrderAndAreSortedByOutcome() throws Exception {
        UpgradeVerificationProvider p = provider(server(), UpgradeMode.EXPORT,
                Pre.class, Post.class, VA.class, VB.class, VC.class, VD.class, VE.class);
        // The provider's own context, so the beans changed below are the very instances it runs.
        GenericApplicationContext ctx = (GenericApplicationContext) field(p, "applicationContext");
        // the selection lets none through (its method check reads a property named by a blank), so the
        // test puts the selected ones in the pre / default / post lists the selection fills
        ((List<Object>) field(p, "preVerifications")).add(ctx.getBean(Pre.class));
        ((List<Object>) field(p, "postVerifications")).add(ctx.getBean(Post.class));
        // The default list is filled in reverse letter order; RAN shows them run as VC, VA, VD,
        // VE, with VB never run.
        for (Class<?> c : Arrays.asList(VE.class, VD.class, VC.class, VB.class, VA.class)) {
            ((List<Object>) field(p, "defaultVerifications")).add(ctx.getBean(c));
        }
        // Outcomes set here: VD fails with WARNING, VE fails with the default ERROR, and VC passes
        // but carries INFO severity.
        ctx.getBean(VD.class).result = UpgradeVerificationResult.FAIL;
        ctx.getBean(VD.class).severity = UpgradeVerificationFailureSeverity.WARNING;
        ctx.getBean(VE.class).result = UpgradeVerificationResult.FAIL;
        ctx.getBean(VC.class).severity = UpgradeVerificationFailureSeverity.INFO;
        ctx.getBean(Post.class).result = null; // throws
        // One row of two columns: the first becomes the environment's primary IP and the second
        // its primary name, as the last two assertions check.
        p.setPsqlUtils(primaries(new Object[]{"ip-of-primary", "primary"}));
        UpgradeVerificationEnvironment env = new UpgradeVerificationEnvironment();
        RAN.clear();
        p.runVerifications(env);
        // VB depends on VD, which failed: VB is not run, it is skipped with a warning
        assertEquals(Arrays.asList("Pre", "VC", "VA", "VD", "VE", "Post"), RAN);
        // VE failed at ERROR and Post threw, so both block; VD's warning failure and the skipped
        // VB make up the warning list instead.
        assertEquals(Arrays.asList("VE", "Post"), p.getAllBlockingVerificationsByName());
        assertEquals(Arrays.asList(ctx.getBean(VD.class), ctx.getBean(VB.class)), p.getAllWarningVerifications());
        assertEquals(Collections.singletonList(ctx.getBean(VC.class)), p.getAllInfoVerifications());
        assertTrue(p.isBlockingVerificationFound() && p.isWarningVerificationFound());
        assertEquals("\nbroken Post", p.getVerificationNameToMessage().get("Post"));
        assertEquals("primary", env.getPrimaryName());
        assertEquals("ip-of-primary", env.getPrimaryIp());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void failAllDropsEarlierResultsAndStopsTheRun() throws Exception {
        // VC runs before VA and fails, then VA returns FAIL_ALL, which stops the run before VE;
        // VC's failure is dropped, so nothing blocks and only VA's message remains.
        UpgradeVerificationProvider p = provider(server(), UpgradeMode.EXPORT, VA.class, VC.class, VE.class);
        GenericApplicationContext ctx = (GenericApplicationContext) field(p, "applicationContext");
        for (Class<?> c : Arrays.asList(VA.class, VC.class, VE.class)) {
            ((List<Object>) field(p, "defaultVerifications")).add(ctx.getBean(c));
        }
        ctx.getBean(VC.class).result = UpgradeVerificationResult.FAIL;
        ctx.getBean(VA.class).result = UpgradeVerificationResult.FAIL_ALL;
        ctx.getBean(VA.class).severity = UpgradeVerificationFailureSeverity.WARNING;
        // With no rows the primary stays unset, and the run still completes.
        p.setPsqlUtils(primaries());
        RAN.clear();
        p.runVerifications(new UpgradeVerificationEnvironment());
        assertEquals(Arrays.asList("VC", "VA"), RAN);
        assertFalse(p.isBlockingVerificationFound());
        assertEquals(Collections.singletonList(ctx.getBean(VA.class)), p.getAllWarningVerifications());
        assertEquals(Collections.singleton("VA"), p.getVerificationNameToMessage().keySet());
    }

    @Test
    public void sortedClassesFollowRunBeforeAndRunAfterIncludingSubtypesAndInheritedRelations() throws Exception {
        UpgradeSortClassesUtil util = sorter();
        Multimap<Class<?>, Class<?>> before = HashMultimap.create();
        Multimap<Class<?>, Class<?>> after = HashMultimap.create();
        assertEquals(Arrays.asList(VA.class, VC.class, VE.class),
                util.getSortedClasses(new ArrayList<>(Arrays.<Class<?>>asList(VE.class, VC.class, VA.class)), before, after));
        before.put(Probe.class, CommonTest.class); // said of the base class: holds for every probe
        after.put(VA.class, VD.class);             // VA after VD and so after its subtype VD2
        before.put(VE.class, VD2.class);           // VE before VD2
        List<Class<?>> sorted = util.getSortedClasses(
                new ArrayList<>(Arrays.<Class<?>>asList(VA.class, CommonTest.class, VD2.class, VE.class)), before, after);
        // Traced: VE comes before VD2, VA comes after VD and so after its subtype VD2, and every
        // Probe comes before CommonTest, which gives VE, VD2, VA, CommonTest.
        assertEquals(Arrays.asList(VE.class, VD2.class, VA.class, CommonTest.class), sorted);
    }

    @Test
    public void sortedClassesRejectACycle() throws Exception {
        Multimap<Class<?>, Class<?>> before = HashMultimap.create();
        Multimap<Class<?>, Class<?>> after = HashMultimap.create();
        // VA both before and after VC is a cycle; the sorter wraps the cycle error in
        // CpmGeneralException, so the test checks the cause by its simple name.
        before.put(VA.class, VC.class);
        after.put(VA.class, VC.class);
        try {
            sorter().getSortedClasses(new ArrayList<>(Arrays.<Class<?>>asList(VA.class, VC.class)), before, after);
            fail();
        } catch (CpmGeneralException e) {
            assertEquals("CycleDetectedException", e.getCause().getClass().getSimpleName());
        }
    }

    @Test
    public void requiredSpaceExtraDataIsExportedAndImportedBack() throws Exception {
        MigrateExtraDataSvc svc = (MigrateExtraDataSvc) context.getBean("migrateExtraDataSvc");
        File dir = tmp.newFolder();
        CPUUID domain = ObjectsConstants.Domains.SMC_USER_DOMAIN;
        RequiredSpaceExtraData data = new RequiredSpaceExtraData();
        // "/var/log" is added twice, so the round trip must reproduce exactly what add keeps for a
        // repeated path; the check compares the two getData results as a whole.
        data.add("/var/log", 10L);
        data.add("/var/log", 5L);
        data.add("/opt", 7L);
        // The item name chooses the handler; the data goes in wrapped in its input type.
        svc.exportExtraData(dir.getPath(), domain, "ExtraDataRequiredSpace", new RequiredSpaceInputExtraData(data));
        RequiredSpaceExtraData back = (RequiredSpaceExtraData) svc.importExtraData(dir.getPath(), domain, "ExtraDataRequiredSpace");
        assertEquals(data.getData(), back.getData());
        // an unknown item name is refused both ways
        for (int way = 0; way < 2; way++) {
            try {
                if (way == 0) svc.exportExtraData(dir.getPath(), domain, "NoSuchItem", new RequiredSpaceInputExtraData(data));
                else svc.importExtraData(dir.getPath(), domain, "NoSuchItem");
                fail();
            } catch (CpmGeneralException expected) { }
        }
        // nothing written for a wrong input; nothing to read gives an empty item
        File empty = tmp.newFolder();
        // An empty anonymous input is not a required-space input, so export writes nothing;
        // importing from that empty folder still returns an item, with no data.
        svc.exportExtraData(empty.getPath(), domain, "ExtraDataRequiredSpace", new ExtraDataInputObject() { });
        assertTrue(((RequiredSpaceExtraData) svc.importExtraData(empty.getPath(), domain, "ExtraDataRequiredSpace")).getData().isEmpty());
    }

    @Test
    public void aDomainEventWithUnsetAssignFlagsIsWrittenWithTheFlagsOff() throws Exception {
        // Only assignToIps is set; the unset global flag must come out written as false.
        CPDiagDomainImportExportEvent event = new CPDiagDomainImportExportEvent("import");
        event.setAssignToIps(true);
        ((VersionIndependentInterface) context.getBean("versionIndependentInterface")).dumpObjToXml(event);
        // dumpObjToXml writes to the "cpdiag" work folder, into a file named after the event's
        // table name plus ".xml", which the test reads back.
        String rows = new String(Files.readAllBytes(
                new File(EnvVariablesMgr.workFolder("cpdiag"), event.getTableName() + ".xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(rows.contains("\"assign_to_global\">false<") && rows.contains("\"assign_to_ips\">true<"));
    }

    /** The verifications' own reading of a command result (their commands are named by blanks and cannot run). */
    static class DirectoryCheck extends DomainServerDirectoryUpgradeVerification {
        boolean passes(String output) {
            // commandResult is replaced by a result holding the given output, so
            // checkCommandSuccess judges that text without running any command.
            commandResult = new CommandExec.CommandExecResult(0, output, "");
            return checkCommandSuccess();
        }
    }

    static class InspectCheck extends ModifiedInspectFilesUpgradeVerification {
        String report(String output) {
            commandResult = new CommandExec.CommandExecResult(0, output, "");
            return createUpgradeVerificationFailureMessage();
        }
    }

    static class LogsCheck extends LogsPerDayUpgradeVerification {
        boolean passes() {
            commandResult = new CommandExec.CommandExecResult(0, "", "");
            return checkCommandSuccess();
        }
    }

    @Test
    public void shellVerificationsReadWholeNamesFromTheCommandOutput() throws Exception {
        DomainServer server = new DomainServer();
        server.setLegacyServerName("cma-one");
        LocalDomain domain = new LocalDomain();
        domain.setObjId(CPUUID.randomCPUUID());
        DirectoryCheck check = new DirectoryCheck();
        check.setVersionIndependentInterface(server("getDomainsOnCurrentMds", Collections.singletonList(domain),
                "getDomainServerByMdsAndDomain", server));
        // verify with the stub sets up the expected server name "cma-one" from the single domain
        // on the current MDS; output listing that name on a line of its own passes, and output
        // holding only "cma-two" does not.
        check.verify(new UpgradeVerificationEnvironment());
        assertTrue(check.passes("cma-one\ncma-two\n"));
        assertFalse(check.passes("cma-two\n"));
        // The report is built from the paths on the output lines with " changed" dropped, so these
        // two lines end it as "/opt/a.conf/opt/b.conf".
        assertTrue(new InspectCheck().report("/opt/a.conf changed\n/opt/b.conf changed").endsWith("/opt/a.conf/opt/b.conf"));
        assertFalse(new LogsCheck().passes());   // the command left no output file
    }

    @Test
    public void aDomainListExportThatCannotBeWrittenFails() {
        ObjectsInSmcDomainExtraData handler = new ObjectsInSmcDomainExtraData();
        handler.setPsqlUtils(primaries(new Object[]{CPUUID.randomCPUUID().toString(), "domain-one"}));
        try {
            // /dev/full is a Linux device on which every write fails for lack of space, so this
            // test relies on running there.
            handler.exportHandler("/dev/full", null, null);   // every write fails: the disk is full
            fail("the domain list was not written and the export said nothing");
        } catch (CpmGeneralException expected) {
        }
    }

    /** The primary-server rows the provider's query would read from the database (no database here). */
    private static PsqlUtils primaries(final Object[]... rows) {
        // The query text and column names are ignored; every call gets the same rows, in the order
        // given.
        return new PsqlUtils() {
            @Override
            public List<Object[]> query(String q, String[] columns) { return Arrays.asList(rows); }
        };
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's runtime class, so a field declared in a
        // superclass is not found; the provider here is created with new, and its fields are
        // looked up on UpgradeVerificationProvider itself.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
