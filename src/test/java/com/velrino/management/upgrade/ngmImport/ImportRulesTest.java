/*
 * Builds the rule providers by hand over small Spring contexts that hold only the rule or step
 * objects a test passes in, then checks which rules each provider keeps and in what order.
 * rulesProvider registers the rules, sets a sort utility and a plugins manager, then initializes
 * the provider over a one-step version path and a map of rules the server already applied.
 * stepsProvider does the same for pre/post steps, with no path and no applied map. The nested
 * classes exist only to carry annotation combinations, and every apply in them returns UPGRADE.
 * Tests register objects out of order, so any order they assert must come from the annotations.
 */
package com.velrino.management.upgrade.ngmImport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.reflections.Reflections;
import org.reflections.util.ConfigurationBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.StaticApplicationContext;

import com.velrino.blades_common.objects.PolicyWithLayers;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.cdm.objects.interfaces.NetworkInterface;
import com.velrino.management.cdm.objects.network.GatewayNetwork;
import com.velrino.management.coresvc.annotations.db_index.DbIndexClass;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.is.cpprod.CpprodUtils;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.plugins_manager.PluginsManager;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RelevantDomainsForUpgradeRule;
import com.velrino.management.upgrade.anno.RelevantVersions;
import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunBefore;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.anno.RunPre;
import com.velrino.management.upgrade.common.UpgradeSortClassesUtil;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.CpUpgradeVersion;
import com.velrino.management.upgrade.objects.DomainsByUIDAndType;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgrade.objects.UpgradeRuleData;
import com.velrino.management.upgrade.objects.UpgradeVersionPair;
import com.velrino.management.upgrade.objects.UpgradeVersionPath;
import com.velrino.management.upgradeRules.NetworkInterfaceUpgradeRule;
import com.velrino.management.upgradeRules.PrePostRules.CpmiIkeDiffieHellmanPostUpgradeRule;
import com.velrino.management.upgradeRules.PrePostRules.DbIndexUpgradeRule;
import com.velrino.management.upgradeRules.upgrade_import.fromR81_10_ToR81_20.PolicyJacksonUpgradeRule;

/**
 * How the import picks and orders the rules: UpgradeRulesProvider (object rules) and UpgradeRulesPrePostProvider
 * (pre/post steps), built with {@code new} since their beans are lazy, over small contexts of rules.
 */
public class ImportRulesTest {

    /**
     * Empty applied map, meaning the server ran no rule yet, so the applied-rule filter removes
     * nothing.
     */
    private static final Map<CPUUID, Set<Integer>> NONE_APPLIED = Collections.emptyMap();
    private static final String APPLIED_RULE_UID = "6f1c1b7e-0d3a-4c55-9a51-2d9b8f0e1a01";
    /**
     * Also put in the applied map at version 1, yet PolicyJacksonUpgradeRule is still expected in
     * the result.
     */
    private static final String POLICY_JACKSON_RULE_UID = "0815096c-b038-49e4-a871-21d8eab007a8";
    /**
     * Read by DomainLimitedRule's annotation and compared back after parsing with
     * CPUUID.fromString.
     */
    private static final String LIMITED_DOMAIN_UID = "1e294ce0-367a-11e3-aa6e-0800200c9a66";

    @Test
    public void infrastructureRulesFrameTheRulesOfThePathMarkedOnTheClassOrOnItsPackage() throws Exception {
        PreRule pre = new PreRule();
        PostRule post = new PostRule();
        OnPathRule onPath = new OnPathRule();
        PolicyJacksonUpgradeRule byPackage = new PolicyJacksonUpgradeRule(); // its versions are on its package-info
        // Registration order is scrambled on purpose. OffPathRule's versions fall outside the path
        // built in rulesProvider, and UnmarkedRule has neither @Infrastructure nor
        // @RelevantVersions, so neither is expected in any list.
        UpgradeRulesProvider provider = rulesProvider(NONE_APPLIED, post, new OffPathRule(), byPackage,
                new UnmarkedRule(), onPath, pre);
        // Expected order: the PRE infrastructure rule, then the path rules, then PostRule, whose
        // @Infrastructure names no phase.
        assertEquals(Arrays.asList(pre, onPath, byPackage, post), provider.getSortedUpgradeRulesForClass(PolicyWithLayers.class));
        // PreRule's appliesTo is DleObject and it is still listed for GatewayNetwork, so a rule
        // reaches subclasses of its target. The PolicyWithLayers rules are not listed here.
        assertEquals(Collections.singletonList(pre), provider.getSortedUpgradeRulesForClass(GatewayNetwork.class));
    }

    @Test
    public void onlyTheNetworkObjectWithThisMachinesSicNameIsTheOriginalOne() {
        // The SIC name is set through CpprodUtils before either object is checked, because the
        // comparison is against that value.
        CpprodUtils.cpProdSetValue("", CpprodUtils.Question.MY_SIC_NAME, "cn=this-machine");
        CpNetworkObject object = new CpNetworkObject();   // no SIC name
        assertFalse(new PartiallyUpgradedSvcImpl$1().isOriginalObject(object));
        object.setSicName("cn=this-machine");
        assertTrue(new PartiallyUpgradedSvcImpl$1().isOriginalObject(object));
    }

    @Test(expected = CpmGeneralException.class)
    public void ruleMarkedForVersionsAndAsInfrastructureIsRefused() throws Exception {
        // PreRule is a valid rule next to the bad one, so the exception comes from the
        // @Infrastructure plus @RelevantVersions pair, raised while rulesProvider initializes.
        rulesProvider(NONE_APPLIED, new PreRule(), new VersionsAndInfrastructureRule());
    }

    @Test
    public void rulesTheServerAlreadyAppliedInTheirVersionAreDropped() throws Exception {
        Map<CPUUID, Set<Integer>> applied = new HashMap<CPUUID, Set<Integer>>();
        // The map is filled through UpgradeRuleData's getters, so keys are CPUUIDs and versions
        // are sets, the same shape ImportTask reads.
        for (UpgradeRuleData data : Arrays.asList(ruleData(APPLIED_RULE_UID, 1), ruleData(POLICY_JACKSON_RULE_UID, 1))) {
            applied.put(data.getRuleId(), data.getRuleVersions()); // as ImportTask reads the exported UpgradeRuleData
        }
        PolicyJacksonUpgradeRule secondVersion = new PolicyJacksonUpgradeRule(); // @RuleId version 2
        PostRule noRuleId = new PostRule();
        // AppliedRule's @RuleId gives no version, and it is dropped by the entry at version 1.
        // PostRule has no @RuleId, so the applied map cannot remove it.
        UpgradeRulesProvider provider = rulesProvider(applied, new AppliedRule(), secondVersion, noRuleId);
        // Path rule before infrastructure post rule, the same order as the first test.
        assertEquals(Arrays.asList(secondVersion, noRuleId), provider.getSortedUpgradeRulesForClass(PolicyWithLayers.class));
    }

    @Test
    public void bothProvidersRecordTheDomainsARuleIsLimitedTo() throws Exception {
        // PreRule is registered without a domain annotation so the test can check that such a rule
        // gets no key.
        UpgradeRulesProvider rules = rulesProvider(NONE_APPLIED, new DomainLimitedRule(), new PreRule());
        DomainsByUIDAndType limits = rules.getRelevantDomainsPerUpgradeRule().get(DomainLimitedRule.class);
        assertEquals(new HashSet<DomainType>(Arrays.asList(DomainType.LOCALDOMAIN, DomainType.GLOBALDOMAIN)),
                limits.getReleventDomainsByType());
        assertEquals(Collections.singleton(CPUUID.fromString(LIMITED_DOMAIN_UID)), limits.getReleventDomainsByUID());
        assertFalse(rules.getRelevantDomainsPerUpgradeRule().containsKey(PreRule.class));

        // A real step, CpmiIkeDiffieHellmanPostUpgradeRule, next to RevisionStep, which has no
        // domain annotation.
        UpgradeRulesPrePostProvider steps = stepsProvider(new CpmiIkeDiffieHellmanPostUpgradeRule(), new RevisionStep());
        DomainsByUIDAndType stepLimits = steps.getRelevantDomainsPerUpgradeRule().get(CpmiIkeDiffieHellmanPostUpgradeRule.class);
        assertEquals(Collections.singleton(DomainType.LOCALDOMAIN), stepLimits.getReleventDomainsByType());
        assertTrue(stepLimits.getReleventDomainsByUID().isEmpty());
        // One entry only: RevisionStep's absence shows that unannotated steps are left out of the
        // map.
        assertEquals(1, steps.getRelevantDomainsPerUpgradeRule().size());
    }

    @Test
    public void prePostStepsAreFiledByPhaseInRunBeforeAndRunAfterOrder() throws Exception {
        ZFirstStep first = new ZFirstStep();
        MiddleStep middle = new MiddleStep();
        ALastStep last = new ALastStep();
        DomainStep domain = new DomainStep();
        RevisionStep revision = new RevisionStep();
        // ZFirstStep must come first and ALastStep last, which is the opposite of name order. An
        // alphabetical sort or registration order would break the expected list.
        UpgradeRulesPrePostProvider provider = stepsProvider(last, revision, middle, domain, first);
        assertEquals(Arrays.asList(first, middle, last), provider.getPreUpgradeRules());
        // DomainStep carries both @RunPre and @RunPost, so it shows up in the pre-domain list and
        // in the post-domain list.
        assertEquals(Collections.singletonList(domain), provider.getPreDomainUpgradeRules());
        assertEquals(Collections.singletonList(domain), provider.getPostDomainUpgradeRules());
        assertEquals(Collections.singletonList(revision), provider.getPostRevisionUpgradeRules());
        // Phases no step names give empty lists, not null.
        assertTrue(provider.getPreRevisionUpgradeRules().isEmpty());
        assertTrue(provider.getPostUpgradeRules().isEmpty());
    }

    @Test
    public void typeStepsAreChosenByTheirTypesOrTheirConditionAndTheIndexStepSkips() throws Exception {
        DbIndexUpgradeRule dbIndex = new DbIndexUpgradeRule(); // PRE_TYPE with a condition: classes marked @DbIndexClass
        GatewayNetworkStep gatewayNetwork = new GatewayNetworkStep();
        AnyObjectPostStep anyObject = new AnyObjectPostStep();
        UpgradeRulesPrePostProvider provider = stepsProvider(dbIndex, gatewayNetwork, anyObject);
        // DbIndexUpgradeRule's condition accepts IndexObject because that class carries
        // @DbIndexClass.
        assertEquals(Collections.singletonList(dbIndex), provider.getPreTypeUpgradeRules(IndexObject.class));
        // With a bare environment the index step returns SKIP.
        assertEquals(UpgradeRuleAction.SKIP, dbIndex.apply(new UpgradeEnvironment()));
        assertEquals(Collections.singletonList(gatewayNetwork), provider.getPreTypeUpgradeRules(GatewayNetwork.class));
        // GatewayNetworkStep's types do not cover NetworkInterface, and the index step's condition
        // does not accept it, so the list is empty.
        assertTrue(provider.getPreTypeUpgradeRules(NetworkInterface.class).isEmpty());
        // AnyObjectPostStep names DleObject and is expected for NetworkInterface, so post-type
        // steps also reach subclasses.
        assertEquals(Collections.singletonList(anyObject), provider.getPostTypeUpgradeRules(NetworkInterface.class));
        try {
            // The try covers both provider set-up and the lookup, so the test passes whichever one
            // throws.
            stepsProvider(new ConditionlessStep()).getPreTypeUpgradeRules(GatewayNetwork.class);
            fail("a PRE_TYPE step with condition = true must implement UpgradeRuleCondition");
        } catch (CpmGeneralException expected) {
        }
    }

    @Test
    public void rulesAndObjectClassesFollowRunBeforeAndRunAfter() throws Exception {
        ZFirstRule first = new ZFirstRule();
        MiddleRule middle = new MiddleRule();
        ALastRule last = new ALastRule();
        // the real rule runs after GatewayNetwork: its class must be imported after the networks
        UpgradeRulesProvider provider = rulesProvider(NONE_APPLIED, last, new NetworkInterfaceUpgradeRule(), middle, first);
        assertEquals(Arrays.asList(first, middle, last), provider.getSortedUpgradeRulesForClass(PolicyWithLayers.class));
        // The input is a HashSet, so its iteration order is not the order being asserted.
        Set<Class<?>> revisionClasses = new HashSet<Class<?>>(Arrays.<Class<?>>asList(NetworkInterface.class, GatewayNetwork.class));
        assertEquals(Arrays.<Class<?>>asList(GatewayNetwork.class, NetworkInterface.class),
                provider.getOrderedClassesForRevision(revisionClasses));
    }

    // ---------------------------------------------------------------- set-up

    private static ApplicationContext contextOf(Object... beans) {
        // Each bean is named after its class, so passing two objects of the same class makes
        // registerSingleton throw IllegalStateException.
        StaticApplicationContext context = new StaticApplicationContext();
        for (Object bean : beans) {
            context.getBeanFactory().registerSingleton(bean.getClass().getName(), bean);
        }
        // The context is refreshed once, after all beans are in, and only then handed to a
        // provider.
        context.refresh();
        return context;
    }

    private static UpgradeSortClassesUtil sortClassesUtil() throws Exception {
        UpgradeSortClassesUtil util = new UpgradeSortClassesUtil();
        // init() builds its Reflections for a hidden (blank) package and fails: give it one that knows no sub-types
        Field reflections = UpgradeSortClassesUtil.class.getDeclaredField("reflections");
        // setAccessible lets the set work whatever the field's declared access is.
        reflections.setAccessible(true);
        // A Reflections built from an empty ConfigurationBuilder scans nothing.
        reflections.set(util, new Reflections(new ConfigurationBuilder()));
        return util;
    }

    private static UpgradeRulesProvider rulesProvider(Map<CPUUID, Set<Integer>> applied, Object... rules) throws Exception {
        // Setter order matters: context, sort utility and plugins manager must all be set before
        // initUpgradeRulesAndClassesOrder reads them.
        UpgradeRulesProvider provider = new UpgradeRulesProvider();
        provider.setApplicationContext(contextOf(rules));
        provider.setUpgradeSortClassesUtil(sortClassesUtil());
        // The overridden getObjectsPackages offers a single objects package.
        provider.setPluginsManager(new PluginsManager() {
            @Override
            public Set<String> getObjectsPackages() {
                return Collections.singleton("com.velrino.management.cdm.objects");
            }
        });
        // The path has one step, and that step is also its own list of sub-steps. OnPathRule's
        // versions match it and OffPathRule's do not.
        UpgradeVersionPair step = new UpgradeVersionPair(CpUpgradeVersion.V_R81_10, CpUpgradeVersion.V_R81_20);
        UpgradeVersionPath path = new UpgradeVersionPath();
        path.add(step, Collections.singletonList(step));
        provider.initUpgradeRulesAndClassesOrder(path, applied);
        return provider;
    }

    private static UpgradeRulesPrePostProvider stepsProvider(Object... steps) throws Exception {
        UpgradeRulesPrePostProvider provider = new UpgradeRulesPrePostProvider();
        provider.setApplicationContext(contextOf(steps));
        provider.setUpgradeSortClassesUtil(sortClassesUtil());
        // init must run after both setters, because it reads the context's beans and sorts them.
        provider.init();
        return provider;
    }

    /**
     * Versions go into a HashSet, so duplicate versions collapse, and no versions gives an empty
     * set.
     */
    private static UpgradeRuleData ruleData(String ruleId, Integer... versions) {
        UpgradeRuleData data = new UpgradeRuleData();
        data.setRuleId(CPUUID.fromString(ruleId));
        data.setRuleVersions(new HashSet<Integer>(Arrays.asList(versions)));
        return data;
    }

    // ---------------------------------------------------------------- rules and steps carrying the annotations

    abstract static class PolicyRule implements UpgradeRule<Object> {
        /**
         * Every rule built on this base returns UPGRADE and targets PolicyWithLayers, so tests
         * differ only in their annotations.
         */
        public UpgradeRuleAction apply(Object input, UpgradeEnvironment environment) {
            return UpgradeRuleAction.UPGRADE;
        }
        public Class<?> appliesTo() {
            return PolicyWithLayers.class;
        }
    }
    @Infrastructure(phase = Infrastructure.InfrastructurePhase.PRE)
    static class PreRule extends PolicyRule {
        /**
         * This override is why PreRule also shows up for GatewayNetwork in the first test.
         */
        public Class<?> appliesTo() {
            return DleObject.class;
        }
    }
    /**
     * With no phase given, the first test expects this rule after the path rules.
     */
    @Infrastructure static class PostRule extends PolicyRule { }
    @RelevantVersions(fromVersion = CpUpgradeVersion.V_R81_10, toVersion = CpUpgradeVersion.V_R81_20)
    static class OnPathRule extends PolicyRule { }
    @RelevantVersions(fromVersion = CpUpgradeVersion.V_R80_30, toVersion = CpUpgradeVersion.V_R80_40)
    static class OffPathRule extends PolicyRule { }
    static class UnmarkedRule extends PolicyRule { }
    /**
     * Carries both markings so that provider set-up refuses it.
     */
    @Infrastructure @RelevantVersions(fromVersion = CpUpgradeVersion.V_R81_10, toVersion = CpUpgradeVersion.V_R81_20)
    static class VersionsAndInfrastructureRule extends PolicyRule { }
    @Infrastructure @RuleId(id = APPLIED_RULE_UID) static class AppliedRule extends PolicyRule { }
    @Infrastructure
    @RelevantDomainsForUpgradeRule(releventDomainsByType = {DomainType.LOCALDOMAIN, DomainType.GLOBALDOMAIN},
            releventDomainsByUID = LIMITED_DOMAIN_UID)
    static class DomainLimitedRule extends PolicyRule { }
    @Infrastructure @RunBefore(types = MiddleRule.class) static class ZFirstRule extends PolicyRule { }
    @Infrastructure static class MiddleRule extends PolicyRule { }
    @Infrastructure @RunAfter(types = MiddleRule.class) static class ALastRule extends PolicyRule { }

    /**
     * Base for pre/post steps, each returning UPGRADE, with no condition and no type.
     */
    abstract static class Step implements UpgradeRulePrePost {
        public UpgradeRuleAction apply(UpgradeEnvironment environment) {
            return UpgradeRuleAction.UPGRADE;
        }
    }
    @RunPre(phase = RunPre.RunPrePhase.PRE_UPGRADE) @RunBefore(types = MiddleStep.class)
    static class ZFirstStep extends Step { }
    @RunPre(phase = RunPre.RunPrePhase.PRE_UPGRADE) static class MiddleStep extends Step { }
    @RunPre(phase = RunPre.RunPrePhase.PRE_UPGRADE) @RunAfter(types = MiddleStep.class)
    static class ALastStep extends Step { }
    @RunPre(phase = RunPre.RunPrePhase.PRE_DOMAIN) @RunPost(phase = RunPost.RunPostPhase.POST_DOMAIN)
    static class DomainStep extends Step { }
    @RunPost(phase = RunPost.RunPostPhase.POST_REVISION) static class RevisionStep extends Step { }
    @RunPre(phase = RunPre.RunPrePhase.PRE_TYPE, types = GatewayNetwork.class)
    static class GatewayNetworkStep extends Step { }
    @RunPost(phase = RunPost.RunPostPhase.POST_TYPE, types = DleObject.class)
    static class AnyObjectPostStep extends Step { }
    /**
     * Asks for a condition without implementing UpgradeRuleCondition, so the provider refuses it.
     */
    @RunPre(phase = RunPre.RunPrePhase.PRE_TYPE, condition = true) static class ConditionlessStep extends Step { }
    @DbIndexClass static class IndexObject extends DleObject { }
}
