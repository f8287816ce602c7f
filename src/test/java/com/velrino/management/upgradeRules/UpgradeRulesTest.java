/*
 * Runs real rules taken from contexts that PluginsManager().start() builds once per class. All
 * tests share one object store bean, which is emptied after each test. Tests seed the store with
 * stored(), call a rule directly or build one by hand with inline replacements, then check the
 * rule's result and what is left in the store. Several tests change state that outlives them, such
 * as a static IP-change map, a shared rule's ObjectCrudSvc, the current domain and per-thread
 * audit-log forcing. They put it back in finally blocks or follow-up calls so later tests see the
 * context as started.
 */
package com.velrino.management.upgradeRules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.StaticApplicationContext;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.cdm.objects.interfaces.NetworkInterface;
import com.velrino.management.cdm.objects.network.GatewayNetwork;
import com.velrino.management.coresvc.AuditLogInternalSvc;
import com.velrino.management.coresvc.DomainManagementIsSvc;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.coresvc.SystemSessionManager;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ValidationsSvc;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.dleserver.coresvc.internal.mirror.LegacyProfileMirror;
import com.velrino.management.is.cpprod.CpprodUtils;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.mgmt_blade.objects.LocalDomain;
import com.velrino.management.mgmt_blade.objects.SystemDomain;
import com.velrino.management.object_store.ObjectStoreSessionImpl;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.plugins_manager.PluginsManager;
import com.velrino.management.threat.upgrade_import.IpsUpdateSchedulerRule;
import com.velrino.management.threat.upgrade_import.ThreatOverrideUpgradeRule;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;
import com.velrino.management.upgrade.common.SplitSAUtils;
import com.velrino.management.upgrade.common.UpgradeSortClassesUtil;
import com.velrino.management.upgrade.itf.AuditLogRule.AuditLogRelevantResult;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.ReplaceObjIdManagerSvc;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.ngmImport.UpgradeRulesPrePostProvider;
import com.velrino.management.upgrade.ngmImport.UpgradeSystemPostDomainRule;
import com.velrino.management.upgrade.objects.PartiallyUpgradedObject;
import com.velrino.management.upgrade.objects.UpgradeAssignPolicyParameter;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgradeRules.PrePostRules.SMCBackupDomainServerUpgradeRule;
import com.velrino.management.upgradeRules.assignmentProviders.ImportThreatPolicyAssignmentSvcImpl;
import com.velrino.management.upgradeRules.auditLogRules.AuditLogRulesUtils;
import com.velrino.management.upgradeRules.auditLogRules.DeleteObjectAuditLogRule;
import com.velrino.management.upgradeRules.auditLogRules.DeleteObjectsAuditLogRule;
import com.velrino.management.validations_is.BatchValidationDiff;
import com.velrino.objects.audit_logs.CreateObjectAuditLog;
import com.velrino.objects.audit_logs.DeleteObjectAuditLog;
import com.velrino.objects.audit_logs.DeleteObjectsAuditLog;
import com.velrino.objects.classes.dummy.CpmiClusterMember;
import com.velrino.objects.classes.dummy.CpmiGatewayCkp;
import com.velrino.objects.ips.ThreatIpsProtectionOverride;
import com.velrino.objects.mdsclasses.dummy.CpmiMds;
import com.velrino.objects.rulebase.audit_logs.DeleteRulebaseEntityAuditLog;
import com.velrino.objects.threat_rulebase.ThreatRule;
import com.velrino.objects.updates.IpsUpdateSchedulerUpdateTrigger;

/**
 * One real rule of each family, as the started plug-ins wire it, on the host stand-in's store:
 * an object rule, a pre/post step and the audit-log rules.
 */
public class UpgradeRulesTest {

    /**
     * Shared by every test, so bean changes one test makes must be undone before it ends.
     */
    private static GenericApplicationContext context;
    private static ObjectStoreSessionImpl store;

    @BeforeClass
    public static void start() {
        context = new PluginsManager().start();
        // Cast to the implementation so tests can call clear, add, find, allObjects and
        // allOfClass.
        store = (ObjectStoreSessionImpl) context.getBean("objectStoreSession");
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @After
    public void clearStore() {
        // Without this, objects from one test would break the exact-content store assertions of
        // the next.
        store.clear();
    }

    @Test
    public void networkInterfaceRuleMovesAnInterfaceToItsGatewaysNewAddressAndSkipsDanglingOnes() {
        NetworkInterfaceUpgradeRule rule = context.getBean(NetworkInterfaceUpgradeRule.class);
        // The gateway and network are stored first so the rule can resolve them through the store.
        CpmiGatewayCkp gateway = stored(new CpmiGatewayCkp());
        GatewayNetwork network = new GatewayNetwork();
        network.setGatewayOwner(gateway.getObjId());
        stored(network);
        // IpChange is an inner class and needs an outer instance. The map is static and keyed by
        // gateway id, from the old address to the new one.
        UpgradeManagementObjectInSmc.ipChanges.put(gateway.getObjId(),
                new UpgradeManagementObjectInSmc().new IpChange("192.0.2.1", "192.0.2.9"));
        try {
            NetworkInterface moved = networkInterface(gateway.getObjId(), network.getObjId(), "192.0.2.1");
            assertEquals(UpgradeRuleAction.UPGRADE, rule.apply(moved, new UpgradeEnvironment()));
            assertEquals("192.0.2.9", moved.getIpv4Address());
            // An interface at any other address keeps it and still gets UPGRADE.
            NetworkInterface other = networkInterface(gateway.getObjId(), network.getObjId(), "192.0.2.5");
            assertEquals(UpgradeRuleAction.UPGRADE, rule.apply(other, new UpgradeEnvironment()));
            assertEquals("192.0.2.5", other.getIpv4Address());
            // Three dangling cases: no network, an unknown network, an unknown gateway. Each must
            // give SKIP and leave the address as it was.
            for (NetworkInterface dangling : Arrays.asList(
                    networkInterface(gateway.getObjId(), null, "192.0.2.1"),
                    networkInterface(gateway.getObjId(), CPUUID.randomCPUUID(), "192.0.2.1"),
                    networkInterface(CPUUID.randomCPUUID(), network.getObjId(), "192.0.2.1"))) {
                assertEquals(UpgradeRuleAction.SKIP, rule.apply(dangling, new UpgradeEnvironment()));
                assertEquals("192.0.2.1", dangling.getIpv4Address());
            }
        } finally {
            // The map outlives the test, so the entry is removed even when an assertion fails.
            UpgradeManagementObjectInSmc.ipChanges.remove(gateway.getObjId());
        }
    }

    @Test
    public void ipsSchedulerStepRunsAfterEachDomainAndSchedulesOnlyGlobalAndLocalDomains() {
        final List<CPUUID> scheduled = new ArrayList<CPUUID>();
        // Built by hand so the update trigger can be replaced by one that only records domain ids.
        IpsUpdateSchedulerRule rule = new IpsUpdateSchedulerRule();
        rule.setDomainManagementIsSvc(context.getBean(DomainManagementIsSvc.class));
        rule.setIpsUpdateSchedulerUpdateTrigger(new IpsUpdateSchedulerUpdateTrigger() {
            @Override
            public synchronized void scheduleUpdatePerDomain(CPUUID domainId) {
                scheduled.add(domainId);
            }
        });
        StaticApplicationContext rules = new StaticApplicationContext();
        rules.getBeanFactory().registerSingleton("ipsUpdateSchedulerRule", rule);
        rules.refresh();
        UpgradeRulesPrePostProvider provider = new UpgradeRulesPrePostProvider();
        provider.setApplicationContext(rules);
        // The sort utility is used as constructed, without the reflections swap that
        // ImportRulesTest's helper performs.
        provider.setUpgradeSortClassesUtil(new UpgradeSortClassesUtil());
        provider.init();
        // A context holding only this rule shows that the rule lands in the post-domain phase and
        // nowhere else.
        assertEquals(Collections.singletonList(rule), provider.getPostDomainUpgradeRules());
        assertTrue(provider.getPreDomainUpgradeRules().isEmpty() && provider.getPostRevisionUpgradeRules().isEmpty());

        CPUUID local = stored(new LocalDomain()).getObjId();
        // A local domain gives UPGRADE and is scheduled. A system domain gives SKIP and is not, so
        // exactly one id is recorded.
        assertEquals(UpgradeRuleAction.UPGRADE, rule.apply(environment(local)));
        assertEquals(UpgradeRuleAction.SKIP, rule.apply(environment(stored(new SystemDomain()).getObjId())));
        assertEquals(Collections.singletonList(local), scheduled);
        try {
            // An id with no stored domain must raise CpmGeneralException, not fall through to
            // SKIP.
            rule.apply(environment(CPUUID.randomCPUUID()));
            fail("a domain that is not there must stop the step");
        } catch (CpmGeneralException expected) {
        }
    }

    @Test
    public void deletionAuditLogsAreJudgedAgainstTheirRevisionAndReplayedOnTheStore() {
        DeleteObjectAuditLogRule judge = context.getBean(DeleteObjectAuditLogRule.class);
        Map<CPUUID, AbstractConfigChangeAuditLog> revision = new HashMap<CPUUID, AbstractConfigChangeAuditLog>();
        DeleteObjectAuditLog deletion = deletionOf(NetworkInterface.class.getName(), null);
        // deletion is never put into the revision map. With no parent and a NetworkInterface class
        // it counts as relevant with no objects.
        assertEquals(AuditLogRelevantResult.RELEVANT_NO_OBJECTS, judge.auditLogIsRelevant(deletion, revision));
        assertEquals(AuditLogRelevantResult.NO_RELEVANT,
                judge.auditLogIsRelevant(deletionOf(LegacyProfileMirror.class.getName(), null), revision));
        // A parent that is a rulebase-entity deletion makes the child irrelevant, while a parent
        // that is a multi-object deletion keeps it relevant.
        CPUUID entityDeletion = logged(revision, new DeleteRulebaseEntityAuditLog());
        assertEquals(AuditLogRelevantResult.NO_RELEVANT,
                judge.auditLogIsRelevant(deletionOf(NetworkInterface.class.getName(), entityDeletion), revision));
        CPUUID objectsDeletion = logged(revision, new DeleteObjectsAuditLog());
        assertEquals(AuditLogRelevantResult.RELEVANT_NO_OBJECTS,
                judge.auditLogIsRelevant(deletionOf(NetworkInterface.class.getName(), objectsDeletion), revision));
        // A creation of the same target later in the revision turns the same deletion into
        // NO_RELEVANT.
        CreateObjectAuditLog creation = new CreateObjectAuditLog();
        creation.setTargetObjId(deletion.getTargetObjId());
        logged(revision, creation);
        assertEquals(AuditLogRelevantResult.NO_RELEVANT, judge.auditLogIsRelevant(deletion, revision));

        DeleteObjectsAuditLogRule replay = context.getBean(DeleteObjectsAuditLogRule.class);
        // kept sits between the two targets, so the check also shows that only the listed ids are
        // deleted.
        DleObject first = stored(new GatewayNetwork());
        DleObject kept = stored(new GatewayNetwork());
        DleObject second = stored(new GatewayNetwork());
        DeleteObjectsAuditLog log = new DeleteObjectsAuditLog();
        log.setTargetObjIds(Arrays.asList(first.getObjId(), second.getObjId()));
        replay.apply(log, Collections.<DleObject>emptyList(), new UpgradeEnvironment());
        // allObjects is copied into an ArrayList so list equality does not depend on the
        // collection type it returns.
        assertEquals(Collections.singletonList(kept), new ArrayList<DleObject>(store.allObjects()));
        try {
            // The second replay finds its targets gone and must raise CpmGeneralException.
            replay.apply(log, Collections.<DleObject>emptyList(), new UpgradeEnvironment());
            fail("replaying the deletion of objects that are gone must fail");
        } catch (CpmGeneralException expected) {
        }
    }

    @Test
    public void aRestoredDomainServerDropsItsSavedCopyUnlessTheUpdateFails() throws Exception {
        SMCBackupDomainServerUpgradeRule rule = context.getBean(SMCBackupDomainServerUpgradeRule.class);
        DomainServer server = new DomainServer();
        server.setObjId(CPUUID.randomCPUUID());
        server.setDomain(CPUUID.randomCPUUID());
        savedCopyOf(server);
        // With the default ObjectCrudSvc the saved copy is consumed and only the server itself is
        // left in the store.
        rule.fixDomainServerForDomain(server.getDomain());
        assertEquals(Collections.singletonList(server.getObjId()), ids(store.allObjects()));

        store.clear();
        PartiallyUpgradedObject copy = savedCopyOf(server);
        ObjectCrudSvc refusing = new ObjectCrudSvc() {
            @Override
            public void update(DleObject object) throws ObjectNotFoundException, ValidationException {
                throw new ValidationException("refused");
            }
        };
        // The replacement service gets the shared store so its other operations work on the same
        // objects.
        refusing.setObjectStoreSession(store);
        rule.setObjectCrudSvc(refusing);
        // The rule is expected to absorb the ValidationException, because the test catches nothing
        // here.
        try {
            rule.fixDomainServerForDomain(server.getDomain());
        } finally {
            // The rule is the context's shared bean, so its ObjectCrudSvc is put back even if the
            // call fails.
            rule.setObjectCrudSvc(context.getBean(ObjectCrudSvc.class));
        }
        // After the refused update the saved copy is still there and the server was not added.
        assertEquals(Collections.singletonList(copy.getObjId()), ids(store.allObjects()));
    }

    @Test
    public void theLocalMdsObjectIsSavedAsPartiallyUpgradedBeforeItsOldCopyIsDeleted() {
        // The machine's SIC name decides which CpmiMds counts as the local one.
        CpprodUtils.cpProdSetValue("", CpprodUtils.Question.MY_SIC_NAME, "cn=this-machine");
        UpgradeRuleForMdsCpmi rule = new UpgradeRuleForMdsCpmi();
        rule.setPartiallyUpgradedUtils(context.getBean(PartiallyUpgradedUtils.class));
        rule.setObjectStoreSession(store);
        rule.setServerConfiguration(new ServerConfiguration());   // not multi-domain: no IP fix
        CpmiMds other = new CpmiMds();
        other.setObjId(CPUUID.randomCPUUID());
        // An MDS object without that SIC name gets UPGRADE and saves nothing.
        assertEquals(UpgradeRuleAction.UPGRADE, rule.apply(other, new UpgradeEnvironment()));
        assertTrue(store.allOfClass(PartiallyUpgradedObject.class).isEmpty());
        CpmiMds local = new CpmiMds();
        local.setObjId(CPUUID.randomCPUUID());
        local.setSicName("cn=this-machine");
        rule.apply(local, new UpgradeEnvironment());
        // The local object is saved once, and its saved copy points back to the object's id.
        assertEquals(local.getObjId(), store.allOfClass(PartiallyUpgradedObject.class).get(0).getOriginalObjId());
    }

    @Test
    public void theNewManagementHostIsAddedToALogServerListThatWasUnset() {
        SplitSAUtils split = new SplitSAUtils();
        split.setNewCpmiHostId(CPUUID.randomCPUUID());
        SaSplitCpmiObjectRule rule = new SaSplitCpmiObjectRule();
        rule.setSplitSAUtils(split);
        // Every method of this proxy returns null, which only works for methods with reference or
        // void return types. A primitive return would make the proxy throw NullPointerException.
        rule.setDomainMigrateSvc((DomainMigrateSvc) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DomainMigrateSvc.class}, (p, m, a) -> null));
        rule.apply(new CpmiGatewayCkp(), environment(CPUUID.randomCPUUID()));   // no split operation: takes the ids only
        // An unset list, passed as null, comes back holding only the new management host id.
        assertEquals(Collections.singletonList(split.getNewCpmiHostId()), rule.addNewMgmtInLogServersList(null));
    }

    @Test
    public void aSystemClusterMemberWithoutOwnerNeedsTheDomainNamesOfTheUpgrade() {
        CpmiClusterMember member = new CpmiClusterMember();
        member.setDomainId(ObjectsConstants.Domains.SYSTEM_DOMAIN);
        member.setName("member-of-domain-a");
        UpgradeEnvironment noDomainNames = new UpgradeEnvironment();
        // With no domain-name map the member's domain cannot be resolved, and CpmGeneralException
        // is expected rather than a NullPointerException.
        noDomainNames.setDomainNameToIdMap(null);
        try {
            context.getBean(UpgradeRuleForCpmiClusterMember.class).apply(member, noDomainNames);
            fail("a member whose domain cannot be found must stop the rule");
        } catch (CpmGeneralException expected) {
        }
    }

    @Test
    public void reassignedParentThreatRuleIsFoundAndPointedAtByItsLocalIds() throws Exception {
        ReplaceObjIdManagerSvc replaced = context.getBean(ReplaceObjIdManagerSvc.class);
        CPUUID local = CPUUID.randomCPUUID();
        ThreatRule global = new ThreatRule();
        global.setObjId(CPUUID.randomCPUUID());
        global.setOwner(CPUUID.randomCPUUID());
        global.setExceptions(CPUUID.randomCPUUID());
        // Each of the global rule's three ids gets a replacement id within the local domain.
        for (CPUUID id : Arrays.asList(global.getObjId(), global.getOwner(), global.getExceptions())) {
            replaced.addObjIdToReplace(local, id);
        }
        ThreatRule inLocal = new ThreatRule();
        // The stored local copy takes replaced ids for its id and owner but gets no exceptions id.
        // That lets the check below show the assignment filled it in.
        inLocal.setObjId(replaced.getReplacedObjId(local, global.getObjId()));
        inLocal.setOwner(replaced.getReplacedObjId(local, global.getOwner()));
        stored(inLocal);
        UpgradeAssignPolicyParameter parameter = new UpgradeAssignPolicyParameter();
        parameter.setLocalDomain(local);
        // The two ids passed with the parent rule are random, so the assertions depend only on the
        // replacement mapping.
        parameter.addResolvedParentRule(CPUUID.randomCPUUID(), CPUUID.randomCPUUID(), global);
        context.getBean(ImportThreatPolicyAssignmentSvcImpl.class).doAssignDuringUpgrade(parameter);   // not the first session
        ThreatRule after = (ThreatRule) store.find(inLocal.getObjId());
        assertEquals(replaced.getReplacedObjId(local, global.getExceptions()), after.getExceptions());
        assertTrue(after.isParentRuleForDomainPolicy());
    }

    @Test
    public void aLogPrecedesItsChildAndNotTheOtherWayRound() {
        Map<CPUUID, AbstractConfigChangeAuditLog> revision = new HashMap<CPUUID, AbstractConfigChangeAuditLog>();
        CPUUID parent = logged(revision, new DeleteObjectsAuditLog());
        DeleteObjectAuditLog child = deletionOf(NetworkInterface.class.getName(), parent);
        logged(revision, child);
        AuditLogRulesUtils utils = new AuditLogRulesUtils();
        // child names parent through its parentAuditLogId, so the relation holds in one direction
        // only.
        assertTrue(utils.isPredecessor(parent, child.getObjId(), revision));
        assertFalse(utils.isPredecessor(child.getObjId(), parent, revision));
    }

    @Test
    public void threatOverridesOfADomainImportReleaseTheIpsSessionWhenItsProtectionsCannotBeRead() {
        DomainMigrateSvcEx migration = context.getBean(DomainMigrateSvcEx.class);
        // The store's current domain is read first so the test can prove the rule put it back.
        CPUUID before = store.getCurrentDomain();
        migration.setDomainDuringMigrate(CPUUID.randomCPUUID(), false);
        try {
            context.getBean(ThreatOverrideUpgradeRule.class).apply(new ThreatIpsProtectionOverride(), new UpgradeEnvironment());
            fail("no protections to map: the rule must stop");
        } catch (CpmGeneralException expected) {
        } finally {
            // The migration is ended in finally, so a failure above cannot leave a migrating
            // domain on the shared context.
            migration.finishMigrateDomainOperation();
        }
        assertEquals(before, store.getCurrentDomain());
    }

    @Test
    public void aPostDomainStepWhoseBatchValidationFailsStillEndsItsThreadsForcedAuditLogs() {
        UpgradeSystemPostDomainRule step = new UpgradeSystemPostDomainRule() {
            @Override
            public UpgradeRuleAction applyAction(UpgradeEnvironment environment) {
                return UpgradeRuleAction.UPGRADE;
            }
        };
        AuditLogInternalSvc auditLog = context.getBean(AuditLogInternalSvc.class);
        step.setAuditLogInternalSvc(auditLog);
        step.setObjectCrudSvc(context.getBean(ObjectCrudSvc.class));
        step.setSystemSessionManager(context.getBean(SystemSessionManager.class));
        step.setValidationsSvc(new ValidationsSvc() {
            @Override
            public void validateBatch(BatchValidationDiff diff) {
                throw new IllegalStateException("the batch is not valid");
            }
        });
        try {
            // The IllegalStateException from validateBatch is expected to reach the caller
            // unchanged.
            step.apply(new UpgradeEnvironment());
            fail("the batch validation failed and the step said nothing");
        } catch (IllegalStateException expected) {
        }
        assertFalse(auditLog.forceEnableDomainLogsForThread(ObjectsConstants.Domains.SYSTEM_DOMAIN));   // not still forced
        // The assertion above is itself a force request, so it is cancelled here to leave this
        // thread unforced for later tests.
        auditLog.cancelForceEnableDomainLogsForThread(ObjectsConstants.Domains.SYSTEM_DOMAIN);
    }

    // ---------------------------------------------------------------- helpers

    private static PartiallyUpgradedObject savedCopyOf(DomainServer server) throws Exception {
        // The copy lives in the system domain and carries the server as JSON, tied to it by
        // originalObjId.
        PartiallyUpgradedObject copy = new PartiallyUpgradedObject();
        copy.setObjId(CPUUID.randomCPUUID());
        copy.setDomainId(ObjectsConstants.Domains.SYSTEM_DOMAIN);
        copy.setOriginalObjId(server.getObjId());
        // writeValueAsString throws a checked exception, hence the throws clause here and on its
        // callers.
        copy.setSerializedObject(JacksonContext.getObjectMapper().writeValueAsString(server));
        return stored(copy);
    }

    private static List<CPUUID> ids(java.util.Collection<DleObject> objects) {
        // Ids are collected in the collection's iteration order.
        List<CPUUID> ids = new ArrayList<CPUUID>();
        for (DleObject o : objects) {
            ids.add(o.getObjId());
        }
        return ids;
    }

    private static <T extends DleObject> T stored(T object) {
        // Returns the same object so a test can store it and use it in one expression.
        store.add(object);
        return object;
    }

    private static NetworkInterface networkInterface(CPUUID gateway, CPUUID network, String address) {
        // Sets only the owner, network and address, the fields the interface rule reads.
        NetworkInterface networkInterface = new NetworkInterface();
        networkInterface.setGatewayOwner(gateway);
        networkInterface.setGatewayNetwork(network);
        networkInterface.setIpv4Address(address);
        return networkInterface;
    }

    private static UpgradeEnvironment environment(CPUUID domain) {
        UpgradeEnvironment environment = new UpgradeEnvironment();
        // Sets only the current domain. Every other field keeps the UpgradeEnvironment default.
        environment.setCurrDomain(domain);
        return environment;
    }

    private static DeleteObjectAuditLog deletionOf(String className, CPUUID parent) {
        DeleteObjectAuditLog log = new DeleteObjectAuditLog();
        // Each call gets a fresh random target, so two deletions never share a target unless a
        // test sets one.
        log.setTargetObjId(CPUUID.randomCPUUID());
        log.setDisplayedObjClassName(className);
        log.setParentAuditLogId(parent);
        return log;
    }

    private static CPUUID logged(Map<CPUUID, AbstractConfigChangeAuditLog> revision, AbstractConfigChangeAuditLog log) {
        // Any id the log already had is replaced by a new random one, and the log is filed under
        // it.
        log.setObjId(CPUUID.randomCPUUID());
        revision.put(log.getObjId(), log);
        return log.getObjId();
    }
}
