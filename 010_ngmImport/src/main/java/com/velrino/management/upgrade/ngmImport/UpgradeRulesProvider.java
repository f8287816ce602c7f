/*
 * Collects the UpgradeRule beans from the Spring context and sorts them into pre, version-path and
 * post buckets, using annotations on each rule's class or, failing that, on its package. It also
 * records each rule's relevant domains and derives one global order of the scanned DleObject
 * classes from RunBefore/RunAfter annotations. initUpgradeRulesAndClassesOrder must run first,
 * since it stores the version path and the versionsByUID map the other methods read.
 * getSortedUpgradeRulesForClass then builds and caches, per object class, the pre rules, the rules
 * of each version pair along the path, and the post rules, each bucket in its own order, minus
 * rules whose RuleId version is already listed.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.common.ClassScanner;
import com.velrino.management.dlecommon.ngm_api.BlobObjectBaseInt;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.plugins_manager.PluginsManager;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RelevantDomainsForUpgradeRule;
import com.velrino.management.upgrade.anno.RelevantVersions;
import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunBefore;
import com.velrino.management.upgrade.common.UpgradeSortClassesUtil;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.objects.DomainsByUIDAndType;
import com.velrino.management.upgrade.objects.UpgradeVersionPair;
import com.velrino.management.upgrade.objects.UpgradeVersionPath;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.core.type.filter.TypeFilter;

class UpgradeRulesProvider implements ApplicationContextAware {
	private PluginsManager pluginsManager;
	private ApplicationContext applicationContext;
	private UpgradeSortClassesUtil upgradeSortClassesUtil;

	/**
	 * Holds entries only for rules that carry RelevantDomainsForUpgradeRule, keyed by rule class.
	 * The setter replaces the whole map, so a call after init discards what init stored.
	 */
	private Map<Class<?>, DomainsByUIDAndType> relevantDomainsPerUpgradeRule = new HashMap<Class<?>, DomainsByUIDAndType>();

	private static final CPLogger logger = new CPLogger(UpgradeRulesProvider.class);

	/**
	 * Null until initUpgradeRulesAndClassesOrder runs, so getOrderedClassesForRevision needs init
	 * to have happened first.
	 */
	private List<Class<?>> sortedClasses;
	private UpgradeVersionPath upgradeVersionPath;

	/**
	 * Rules annotated with RelevantVersions, keyed by version pair. Entries are added only through
	 * upgradeVersionPath.insertUpgradeRuleIfRelevant.
	 */
	Map<UpgradeVersionPair, List<UpgradeRule<?>>> rulesByVersionPair = new HashMap<UpgradeVersionPair, List<UpgradeRule<?>>>();
	/**
	 * Infrastructure rules whose phase is PRE; a rule with any other phase goes to postRules.
	 */
	List<UpgradeRule<?>> preRules = new ArrayList<UpgradeRule<?>>();
	List<UpgradeRule<?>> postRules = new ArrayList<UpgradeRule<?>>();
	/**
	 * Keyed by the object class passed to the public getSortedUpgradeRulesForClass; nothing in
	 * this class clears it.
	 */
	private Map<Class<?>, List<UpgradeRule<?>>> sortedRulesCache = new HashMap<Class<?>, List<UpgradeRule<?>>>();
	/**
	 * Maps a RuleId UID to versions; a rule whose version is in the set for its UID is dropped
	 * from results. An empty map turns this filtering off.
	 */
	Map<CPUUID, Set<Integer>> versionsByUID;

	public Map<Class<?>, DomainsByUIDAndType> getRelevantDomainsPerUpgradeRule() {
        return relevantDomainsPerUpgradeRule;
    }

    public void setRelevantDomainsPerUpgradeRule(
            Map<Class<?>, DomainsByUIDAndType> relevantDomainsPerUpgradeRule) {
        this.relevantDomainsPerUpgradeRule = relevantDomainsPerUpgradeRule;
    }

    /**
     * Spring calls this before use; initUpgradeRulesAndClassesOrder reads the context to find the
     * rule beans.
     */
    public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public void setPluginsManager(PluginsManager pluginsManager) {
		this.pluginsManager = pluginsManager;
	}

	public void setUpgradeSortClassesUtil(UpgradeSortClassesUtil upgradeSortClassesUtil) {
		this.upgradeSortClassesUtil = upgradeSortClassesUtil;
	}

	public void initUpgradeRulesAndClassesOrder(UpgradeVersionPath upgradeVersionPath, Map<CPUUID, Set<Integer>> versionsByUID) throws ClassNotFoundException {
		this.versionsByUID = versionsByUID;
		this.upgradeVersionPath = upgradeVersionPath;
		Multimap<Class<?>, Class<?>> runBeforeMap = HashMultimap.create();
		Multimap<Class<?>, Class<?>> runAfterMap = HashMultimap.create();
		// The map is bean name to instance, so each rule bean is visited once.
		Map<String, UpgradeRule> upgradeRules = applicationContext.getBeansOfType(UpgradeRule.class);
		for (UpgradeRule rule : upgradeRules.values()) {
			RelevantVersions relevantVersionsAnno = rule.getClass().getAnnotation(RelevantVersions.class);
			Infrastructure infraAnno = rule.getClass().getAnnotation(Infrastructure.class);
			RelevantDomainsForUpgradeRule relevantDomainsPerAnno = rule.getClass().getAnnotation(RelevantDomainsForUpgradeRule.class);
            // A class-level RelevantVersions together with Infrastructure is a conflict that stops
            // init with CpmGeneralException.
            if (relevantVersionsAnno != null && infraAnno != null) {
				TdLog.error(logger, messages[4], rule.getClass().toString());
				throw new CpmGeneralException(messages[2], null, messages[0] + rule.getClass().toString() + messages[5]);
            }
            // The package is consulted only when the class has neither annotation, and the same
            // conflict check applies there. If the package has neither either, the rule is only
            // logged, lands in no bucket and never runs, though its domain and order annotations
            // are still read below.
            if (relevantVersionsAnno == null && infraAnno == null) {
                relevantVersionsAnno = rule.getClass().getPackage().getAnnotation(RelevantVersions.class);
                infraAnno = rule.getClass().getPackage().getAnnotation(Infrastructure.class);
                if (relevantVersionsAnno != null && infraAnno != null) {
                    TdLog.error(logger, messages[8], rule.getClass().toString());
                    throw new CpmGeneralException(messages[6], null, messages[1] + rule.getClass().toString() + messages[3]);
                }
                if (relevantVersionsAnno == null && infraAnno == null) {
                    TdLog.error(logger, messages[7], rule.getClass().toString());
                }
            }
            if (relevantVersionsAnno != null) {
				upgradeVersionPath.insertUpgradeRuleIfRelevant(new UpgradeVersionPair(relevantVersionsAnno.fromVersion(), relevantVersionsAnno.toVersion()), (UpgradeRule<?>) rule, rulesByVersionPair);
			}
			if (infraAnno != null) {
				// Only PRE is matched; every other phase counts as post.
				if (infraAnno.phase().equals(Infrastructure.InfrastructurePhase.PRE)) {
					preRules.add((UpgradeRule<?>) rule);
				} else {
					postRules.add((UpgradeRule<?>) rule);
				}
			}
			if (relevantDomainsPerAnno != null) {
			    HashSet releventDomainsByType = new HashSet<>(Arrays.asList(relevantDomainsPerAnno.releventDomainsByType()));
			    Set<CPUUID> releventDomainsByUID = new HashSet<CPUUID>();
			    CPUUID releventDomainUid;
			    // UIDs for which CPUUID.fromString gives null are skipped; duplicates collapse in
			    // the set.
			    for (String uid : relevantDomainsPerAnno.releventDomainsByUID()) {
                    releventDomainUid = CPUUID.fromString(uid);
                    if (releventDomainUid != null) {
                        releventDomainsByUID.add(releventDomainUid);
                    }
                }
			    DomainsByUIDAndType domainsByUIDAndType = new DomainsByUIDAndType();
			    domainsByUIDAndType.setReleventDomainsByType(releventDomainsByType);
			    domainsByUIDAndType.setReleventDomainsByUID(releventDomainsByUID);
			    relevantDomainsPerUpgradeRule.put(rule.getClass(), domainsByUIDAndType);
			}
			RunBefore runBeforeAnno = rule.getClass().getAnnotation(RunBefore.class);
			RunAfter runAfterAnno = rule.getClass().getAnnotation(RunAfter.class);
			Class<?> type;
			// Only non-rule types feed the global class order, keyed by the object class the rule
			// appliesTo. For example, a rule applying to A with RunBefore(B.class), where B is not
			// a rule, adds A to B. Rule-to-rule constraints are handled in the private overload.
			if (runBeforeAnno != null) {
				for (Class clazz : runBeforeAnno.types()) {
					type = clazz;
					if (!UpgradeRule.class.isAssignableFrom(type)) {
						runBeforeMap.put(rule.appliesTo(), type);
					}
				}
			}

			if (runAfterAnno != null) {
				for (Class clazz : runAfterAnno.types()) {
					type = clazz;
					if (!UpgradeRule.class.isAssignableFrom(type)) {
						runAfterMap.put(rule.appliesTo(), type);
					}

				}
			}
		}
		// Scans the plugin object packages for classes assignable to DleObject and orders them
		// with the constraints gathered above.
		Set classes = ClassScanner.scanPackages(pluginsManager.getObjectsPackages(), new TypeFilter[]{new AssignableTypeFilter(DleObject.class)});
		ArrayList<Class<?>> classesArray = new ArrayList<Class<?>>(classes);
		sortedClasses = upgradeSortClassesUtil.getSortedClasses(classesArray, runBeforeMap, runAfterMap);
	}

	/**
	 * Later calls for the same class return the same list instance from the cache.
	 */
	public List<UpgradeRule<?>> getSortedUpgradeRulesForClass(Class<?> clazz) throws ClassNotFoundException {
		List<UpgradeRule<?>> sortedUpgradeRulesCache = sortedRulesCache.get(clazz);
		if (sortedUpgradeRulesCache != null) {
			return sortedUpgradeRulesCache;
		}
		List<UpgradeRule<?>> sortedUpgradeRules = new ArrayList<UpgradeRule<?>>();
		// Order is pre rules, then each pair in path order, then post rules. Pairs with no rules
		// are skipped.
		sortedUpgradeRules.addAll(getSortedUpgradeRulesForClass(clazz, preRules));
		for (UpgradeVersionPair usi : upgradeVersionPath.getPath()) {
			List<UpgradeRule<?>> upgradeRules = rulesByVersionPair.get(usi);
			if (upgradeRules != null && !upgradeRules.isEmpty()) {
				sortedUpgradeRules.addAll(getSortedUpgradeRulesForClass(clazz, upgradeRules));
			}
		}
		sortedUpgradeRules.addAll(getSortedUpgradeRulesForClass(clazz, postRules));
		// Filtering happens before caching, so the cached list is already filtered.
		getOnlyNewUpgradeRules(sortedUpgradeRules);
		sortedRulesCache.put(clazz, sortedUpgradeRules);
        TdLog.debug(logger, messages[10], clazz.getName(), sortedUpgradeRules.toString());
        return sortedUpgradeRules;
	}

	private void getOnlyNewUpgradeRules(List<UpgradeRule<?>> sortedUpgradeRules) {
        if(versionsByUID.isEmpty()){
            return;
        }
        for (Iterator<UpgradeRule<?>> iterator = sortedUpgradeRules.iterator(); iterator.hasNext(); ) {
            UpgradeRule<?> upgradeRule = iterator.next();
            RuleId ruleId = upgradeRule.getClass().getAnnotation(RuleId.class);
            // Rules without RuleId are always kept, as are rules whose UID is absent from the map.
            if(ruleId== null){
                continue;
            }
            if(!versionsByUID.containsKey(CPUUID.fromString(ruleId.id()))){
                continue;
            }
            Set<Integer> currentVersions = versionsByUID.get(CPUUID.fromString(ruleId.id()));
            int ruleVersion = ruleId.version();
            // Example: if versionsByUID maps U to {1, 2}, a rule with id U and version 2 is
            // removed, while one with version 3 stays.
            if(currentVersions.contains(ruleVersion)){
                TdLog.info(messages[9], ruleId, ruleVersion);
                iterator.remove();
            }
        }
    }

    /**
     * The result keeps the global order; classes not in sortedClasses are left out. With
     * sortedClasses [A, B, C] and input {C, A}, the result is [A, C].
     */
    public List<Class<?>> getOrderedClassesForRevision(Set<Class<?>> classes) {
        List<Class<?>> orderedClasses = new ArrayList<Class<?>>();
        for (Class<?> sortedClass : sortedClasses) {
            if (classes.contains(sortedClass)) {
                orderedClasses.add(sortedClass);
            }
        }
        TdLog.debug(logger, messages[11], orderedClasses.toString());
        return orderedClasses;
	}

	/**
	 * Picks the rules whose appliesTo is clazz or a supertype of it, then orders them by the
	 * RunBefore/RunAfter types that are neither DleObject nor BlobObjectBaseInt, that is,
	 * constraints between rule classes.
	 */
	private List<UpgradeRule<?>> getSortedUpgradeRulesForClass(Class<?> clazz, List<UpgradeRule<?>> unsortedUpgradeRules) throws ClassNotFoundException{
		Multimap<Class<?>, Class<?>> runBeforeMap = HashMultimap.create();
		Multimap<Class<?>, Class<?>> runAfterMap = HashMultimap.create();
		Map<Class<?>, UpgradeRule<?>> classToRuleRunClasses = new HashMap<Class<?>, UpgradeRule<?>>();
		List<UpgradeRule<?>> rules = new ArrayList<UpgradeRule<?>>();
		for (UpgradeRule<?> rule : unsortedUpgradeRules) {
			if (rule.appliesTo().isAssignableFrom(clazz)) {
				RunBefore runBeforeAnno = rule.getClass().getAnnotation(RunBefore.class);
				RunAfter runAfterAnno = rule.getClass().getAnnotation(RunAfter.class);
				Class<?> type;
				if (runBeforeAnno != null) {
					for (Class clazz1 : runBeforeAnno.types()) {
						type = clazz1;
						if (!DleObject.class.isAssignableFrom(type) && ! BlobObjectBaseInt.class.isAssignableFrom(type)) {
							runBeforeMap.put(rule.getClass(), type);
						}
					}
				}
				if (runAfterAnno != null) {
					for (Class<?> clazz1 : runAfterAnno.types()) {
						type = clazz1;
						if (!DleObject.class.isAssignableFrom(type)&& ! BlobObjectBaseInt.class.isAssignableFrom(type)) {
							runAfterMap.put(rule.getClass(), type);
						}
					}
				}
				// Keyed by rule class, so if two rules share a class, the later one replaces the
				// earlier.
				classToRuleRunClasses.put(rule.getClass(), rule);
			}
		}

		// The sort works on rule classes; each sorted class is mapped back to its rule instance.
		for (Class<?> sortedClass : upgradeSortClassesUtil.getSortedClasses(new ArrayList<Class<?>>(classToRuleRunClasses.keySet()), runBeforeMap, runAfterMap)) {
			rules.add(classToRuleRunClasses.get(sortedClass));
		}
		return rules;
	}
    /**
     * Log and exception texts used above by index, each built at class initialisation by passing a
     * literal through stringToChars and then charsToString.
     */
    private static final String[] messages = {
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
    };
    /**
     * For a one-character input, index 0 is XORed with 4 here and again with 4 in charsToString,
     * so the two cancel and the character comes back unchanged. Longer inputs pass through as they
     * are.
     */
    private static char[] stringToChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 4;
        }
        return chars;
    }
    // Decodes an XOR-encoded message with a repeating five-key pattern
    private static String charsToString(char[] value) {
        // The array is changed in place, with each position XORed by a key chosen from i % 5.
        for (int i = 0, len = value.length; i < len; i++) {
            char c = value[i];
            switch (i % 5) {
                case 0:
                    c ^= 4;
                    break;
                case 1:
                    c ^= 1;
                    break;
                case 2:
                    c ^= 38;
                    break;
                case 3:
                    c ^= 115;
                    break;
                default:
                    c ^= 4;
                    break;
            }
            value[i] = c;
        }
        // Interning makes equal results share one String instance.
        return new String(value).intern();
    }
}
