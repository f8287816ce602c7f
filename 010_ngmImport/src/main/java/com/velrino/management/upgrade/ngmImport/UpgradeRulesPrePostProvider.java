/*
 * Gathers every upgrade rule bean from the Spring context when init runs, groups the rules by the
 * phase named in their RunPre and RunPost annotations, orders each phase through the sort utility
 * using RunBefore and RunAfter, and records per-rule domain filters. Both setApplicationContext
 * and setUpgradeSortClassesUtil must be called before init, because the scan reads the context and
 * the sort reads the utility. Callers then read phase lists through the getters. The two per-type
 * getters filter the PRE_TYPE and POST_TYPE lists by a class and cache each answer. Async rules
 * are kept as a separate collection taken straight from the context.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.anno.RelevantDomainsForUpgradeRule;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunBefore;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.anno.RunPre;
import com.velrino.management.upgrade.common.UpgradeSortClassesUtil;
import com.velrino.management.upgrade.itf.AsyncUpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleCondition;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.DomainsByUIDAndType;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class UpgradeRulesPrePostProvider implements ApplicationContextAware {
	
	private ApplicationContext applicationContext;
	private UpgradeSortClassesUtil sortClassesUtil;

	/**
	 * A phase with no rules has no key here, which is why each phase getter hands back a new empty
	 * list instead of null.
	 */
	private Map<RunPre.RunPrePhase, List<UpgradeRulePrePost>> preRulesByPhase;
	private Map<RunPost.RunPostPhase, List<UpgradeRulePrePost>> postRulesByPhase;
	private Collection<AsyncUpgradeRule> asyncUpgradeRules;
	/**
	 * Lists every class getPreTypeUpgradeRules has already answered, even when no rule matched;
	 * preTypeRules keeps only non-empty answers, so a class listed here but missing from that map
	 * means no rules.
	 */
	private List<Class<?>> preTypeCheckedClasses;
	private Map<Class<?>, List<UpgradeRulePrePost>> preTypeRules;
	private List<Class<?>> postTypeCheckedClasses;
	private Map<Class<?>, List<UpgradeRulePrePost>> postTypeRules;
	private Map<Class<?>,DomainsByUIDAndType> relevantDomainsPerRule;

	public UpgradeRulesPrePostProvider() {
		this.preRulesByPhase = new HashMap<RunPre.RunPrePhase, List<UpgradeRulePrePost>>();
		this.postRulesByPhase = new HashMap<RunPost.RunPostPhase, List<UpgradeRulePrePost>>();
		// Empty until init replaces it with the context's async rule beans, so calling
		// getPreRevisionAsyncUpgradeRules before init yields an empty collection.
		this.asyncUpgradeRules = new ArrayList<AsyncUpgradeRule>();
		this.preTypeCheckedClasses = new ArrayList<Class<?>>();
		this.preTypeRules = new HashMap<Class<?>, List<UpgradeRulePrePost>>();
		this.postTypeCheckedClasses = new ArrayList<Class<?>>();
		this.postTypeRules = new HashMap<Class<?>, List<UpgradeRulePrePost>>();
		this.relevantDomainsPerRule = new HashMap<Class<?>, DomainsByUIDAndType>();
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	public void setUpgradeSortClassesUtil(UpgradeSortClassesUtil sortClassesUtil) {
		this.sortClassesUtil = sortClassesUtil;
	}
	
	/**
	 * Must run after both setters; with no context or sort utility the scan or the sort fails on a
	 * null field.
	 */
	public void init() {
		getUpgradeRulesPrePost();
	}

	@SuppressWarnings("unchecked")
	private void getUpgradeRulesPrePost() {
		
		Map<String, UpgradeRulePrePost> rules = applicationContext.getBeansOfType(UpgradeRulePrePost.class);
		for (UpgradeRulePrePost rule : ((Collection<UpgradeRulePrePost>)rules.values())) {
			RelevantDomainsForUpgradeRule relevantDomainsForUpgradeRuleAnnotation =
					rule.getClass().getAnnotation(RelevantDomainsForUpgradeRule.class);
			RunPre runPre = rule.getClass().getAnnotation(RunPre.class);
			RunPost runPost = rule.getClass().getAnnotation(RunPost.class);
			
			// A rule carrying both RunPre and RunPost is added to both maps, so it can run in one
			// pre phase and one post phase.
			if (runPre != null) {
				List<UpgradeRulePrePost> _rules = preRulesByPhase.get(runPre.phase());
				if (_rules == null) {
					_rules = new ArrayList<UpgradeRulePrePost>();
					preRulesByPhase.put(runPre.phase(), _rules);
				}
				_rules.add(rule);
			}
			
			if (runPost != null) {
				List<UpgradeRulePrePost> _rules = postRulesByPhase.get(runPost.phase());
				if (_rules == null) {
					_rules = new ArrayList<UpgradeRulePrePost>();
					postRulesByPhase.put(runPost.phase(), _rules);
				}
				_rules.add(rule);
			}

			if (relevantDomainsForUpgradeRuleAnnotation != null) {
				Set<DomainType> set = new HashSet<DomainType>(Arrays.asList(relevantDomainsForUpgradeRuleAnnotation.releventDomainsByType()));
				Set<CPUUID> set2 = new HashSet<CPUUID>();
				// UID strings that CPUUID.fromString turns into null are dropped, so the UID set
				// may hold fewer entries than the annotation lists.
				for (String uid : relevantDomainsForUpgradeRuleAnnotation.releventDomainsByUID()) {
					CPUUID cpuid = CPUUID.fromString(uid);
					if (cpuid != null) {
						set2.add(cpuid);
					}
				}

				DomainsByUIDAndType dMnT = new DomainsByUIDAndType();
				dMnT.setReleventDomainsByType(set);
				dMnT.setReleventDomainsByUID(set2);
				// Keyed by rule class, so two beans of the same class share one entry and the
				// later one in the scan wins.
				relevantDomainsPerRule.put(rule.getClass(), dMnT);
			}
		}
		
		// sort Pres and Posts
		for (RunPre.RunPrePhase phase : RunPre.RunPrePhase.values()) {
			List<UpgradeRulePrePost> _rules = preRulesByPhase.get(phase);
			if (_rules != null) {
				// Each phase list is swapped for its sorted copy; phases that never got a rule
				// stay absent.
				preRulesByPhase.put(phase, getSortedUpgradeRulesPrePost(_rules));
			}
		}

		for (RunPost.RunPostPhase phase : RunPost.RunPostPhase.values()) {
			List<UpgradeRulePrePost> _rules = postRulesByPhase.get(phase);
			if (_rules != null) {
				postRulesByPhase.put(phase, getSortedUpgradeRulesPrePost(_rules));
			}
		}

		// Async rules take no part in phase grouping or sorting.
		this.asyncUpgradeRules = applicationContext.getBeansOfType(AsyncUpgradeRule.class).values();
	}

	public List<UpgradeRulePrePost> getPreUpgradeRules() {
		List<UpgradeRulePrePost> _rules = preRulesByPhase.get(RunPre.RunPrePhase.PRE_UPGRADE);
		return _rules != null ? _rules : new ArrayList<UpgradeRulePrePost>();
	}

	public List<UpgradeRulePrePost> getPreDomainUpgradeRules() {
		List<UpgradeRulePrePost> _rules = preRulesByPhase.get(RunPre.RunPrePhase.PRE_DOMAIN);
		return _rules != null ? _rules : new ArrayList<UpgradeRulePrePost>();
	}

	public List<UpgradeRulePrePost> getPreRevisionUpgradeRules() {
		List<UpgradeRulePrePost> _rules = preRulesByPhase.get(RunPre.RunPrePhase.PRE_REVISION);
		return _rules != null ? _rules : new ArrayList<UpgradeRulePrePost>();
	}

	public List<UpgradeRulePrePost> getPreTypeUpgradeRules(Class<?> type) {
		// A repeat query returns the same list object built the first time, so a change a caller
		// makes to it is seen by every later caller for that class.
		if (preTypeCheckedClasses.contains(type)) {
			List<UpgradeRulePrePost> _rules = preTypeRules.get(type);
			return _rules != null ? _rules : new ArrayList<UpgradeRulePrePost>();
		}
		
		List<UpgradeRulePrePost> preTypeRules = this.preRulesByPhase.get(RunPre.RunPrePhase.PRE_TYPE);
		if (preTypeRules == null || preTypeRules.isEmpty()) {
			// The class is still marked as checked, so later calls take the fast path above
			// without rereading the phase map.
			preTypeCheckedClasses.add(type);
			return new ArrayList<UpgradeRulePrePost>();
		}
			
		List<UpgradeRulePrePost> relevantRules = new ArrayList<UpgradeRulePrePost>();
		for (UpgradeRulePrePost r : preTypeRules) {
			RunPre runPreAnno = r.getClass().getAnnotation(RunPre.class);
			// A rule that declares a condition but whose condition returns false falls through to
			// the types check, so it is still added when one of its listed types matches.
			if (runPreAnno.condition() && checkPreTypeUpgradeRuleCondition(r, type)) {
				relevantRules.add(r);
			}
			else {
				// Matching is by assignability, so for types {Number.class} a query for
				// Integer.class matches, because Number is a supertype of Integer, while a query
				// for Object.class does not.
				for (Class<?> relevant : runPreAnno.types()) {
					if (relevant.isAssignableFrom(type)) {
						relevantRules.add(r);
						break;
					}
				}
			}

		}
		
		// Kept rules keep the dependency order of the PRE_TYPE list, since the filter only skips
		// entries.
		preTypeCheckedClasses.add(type);
		if (!relevantRules.isEmpty()) {
			this.preTypeRules.put(type, relevantRules);
		}
		
		return relevantRules;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean checkPreTypeUpgradeRuleCondition(UpgradeRulePrePost r, Class<?> type) {
	
		// Only rules that also implement UpgradeRuleCondition can be evaluated; the parameter they
		// test is derived from the queried type by the rule itself.
		if (UpgradeRuleCondition.class.isAssignableFrom(r.getClass())) {
			UpgradeRuleCondition condition = (UpgradeRuleCondition)r;
			return condition.shouldApply(condition.getParameter(type));
		}

		// A rule marked with condition but not implementing UpgradeRuleCondition stops the whole
		// lookup with an exception instead of being skipped.
		TdLog.error(messages[0], type);
		String errorDiagnostics = messages[3] + type + messages[2];
		throw new CpmGeneralException(messages[1], null, errorDiagnostics);
	}
	
	public List<UpgradeRulePrePost> getPostUpgradeRules() {
		List<UpgradeRulePrePost> _rules = postRulesByPhase.get(RunPost.RunPostPhase.POST_UPGRADE);
		return _rules != null ? _rules : new ArrayList<UpgradeRulePrePost>();
	}

	public List<UpgradeRulePrePost> getPostDomainUpgradeRules() {
		List<UpgradeRulePrePost> _rules = postRulesByPhase.get(RunPost.RunPostPhase.POST_DOMAIN);
		return _rules != null ? _rules : new ArrayList<UpgradeRulePrePost>();
	}
	
	public List<UpgradeRulePrePost> getPostRevisionUpgradeRules() {
		List<UpgradeRulePrePost> _rules = postRulesByPhase.get(RunPost.RunPostPhase.POST_REVISION);
		return _rules != null ? _rules : new ArrayList<UpgradeRulePrePost>();
	}

	public List<UpgradeRulePrePost> getPostTypeUpgradeRules(Class<?> type) {
		// Same cache scheme as the pre-type lookup, using its own checked list and result map.
		if (postTypeCheckedClasses.contains(type)) {
			List<UpgradeRulePrePost> _rules = postTypeRules.get(type);
			return _rules != null ? _rules : new ArrayList<UpgradeRulePrePost>();
		}
			
		List<UpgradeRulePrePost> postTypeRules = postRulesByPhase.get(RunPost.RunPostPhase.POST_TYPE);
		if (postTypeRules == null || postTypeRules.isEmpty()) {
			postTypeCheckedClasses.add(type);
			return new ArrayList<UpgradeRulePrePost>();
		}
			
		List<UpgradeRulePrePost> relevantRules = new ArrayList<UpgradeRulePrePost>();
		for (UpgradeRulePrePost r : postTypeRules) {
			RunPost runPostAnno = r.getClass().getAnnotation(RunPost.class);
			// Unlike the pre-type path, no condition is consulted here; only the declared types
			// decide, by assignability.
			for (Class<?> relevant : runPostAnno.types()) {
				if (relevant.isAssignableFrom(type)) {
					relevantRules.add(r);
					break;
				}
			}
		}
		
		postTypeCheckedClasses.add(type);
		if (!relevantRules.isEmpty()) {
			this.postTypeRules.put(type, relevantRules);
		}
		
		return relevantRules;
	}
	

	
	/**
	 * Turns one phase's rules into a dependency order: RunBefore entries go into the forward map
	 * and RunAfter entries into the backward map, both keyed by the rule's class, and the utility
	 * orders the classes, which are then mapped back to rule instances.
	 */
	private List<UpgradeRulePrePost> getSortedUpgradeRulesPrePost(List<UpgradeRulePrePost> rules) {
		Multimap<Class<?>, Class<?>> forwardDependencies = HashMultimap.create();
		Multimap<Class<?>, Class<?>> backwardDependencies = HashMultimap.create();
		Map<Class<?>, UpgradeRulePrePost> nameToRuleMap = new HashMap<Class<?>, UpgradeRulePrePost>();
		List<UpgradeRulePrePost> result = new ArrayList<UpgradeRulePrePost>();
		
		for (UpgradeRulePrePost r : rules) {
			RunBefore runBeforeAnno = r.getClass().getAnnotation(RunBefore.class);
			RunAfter runAfterAnno = r.getClass().getAnnotation(RunAfter.class);

			if (runBeforeAnno != null) {
				for (Class<?> type : runBeforeAnno.types()) {
					// R1 RunBefore R2 => R1 -> R2
					forwardDependencies.put(r.getClass(), type);
				}
			}
			if (runAfterAnno != null) {
				for (Class<?> type : runAfterAnno.types()) {
					// R1 RunAfter R2 => R1 <- R2
					backwardDependencies.put(r.getClass(), type);
				}
			}
			// If two rules share a class, only the last one stays in the map, so only one instance
			// of that class appears in the sorted result.
			nameToRuleMap.put(r.getClass(), r);
		}

		List<Class<?>> rulesSordedByName = null;
		
		try {
			rulesSordedByName = sortClassesUtil.getSortedClasses(new ArrayList<Class<?>>(nameToRuleMap.keySet()),
					forwardDependencies, backwardDependencies);
		} catch (ClassNotFoundException e) {
			// A ClassNotFoundException from the sort is logged and rethrown as a
			// CpmGeneralException, which aborts init.
			String errorDiagnostics = messages[5] + e.getLocalizedMessage();
			TdLog.error(errorDiagnostics);
			e.printStackTrace();
			throw new CpmGeneralException(messages[4], null, errorDiagnostics);
		}
		
		// The output follows the utility's class order exactly, one rule per returned class.
		for (Class<?> ruleName : rulesSordedByName) {
			result.add(nameToRuleMap.get(ruleName));
		}
		
		return result;
	}

	public Collection<AsyncUpgradeRule> getPreRevisionAsyncUpgradeRules() {
		return asyncUpgradeRules;
	}
	
	public Map<Class<?>, DomainsByUIDAndType> getRelevantDomainsPerUpgradeRule() {
		return relevantDomainsPerRule;
	}

	/**
	 * Replaces the whole map that init filled, so entries collected from annotations are
	 * discarded.
	 */
	public void setRelevantDomainsPerUpgradeRule(Map<Class<?>, DomainsByUIDAndType> relevantDomainsPerUpgradeRule) {
		this.relevantDomainsPerRule = relevantDomainsPerUpgradeRule;
	}

	
	/**
	 * A one-character input has that character XORed with '-'; longer or empty inputs come back as
	 * their plain character arrays.
	 */
	private static char[] toXorChars(String string) {
		char[] chars = string.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= '-';
		}
		return chars;
	}


	/**
	 * XORs each character in place with a key that repeats every five positions ('A', 'V', '8',
	 * '1', '-'), then returns the interned string.
	 */
	private static String xorToString(char[] xorChars) {
		for (int i = 0; i < xorChars.length; i++) {
			char key;
			switch (i % 5) {
			case 0:	key = 'A'; break;
			case 1:	key = 'V'; break;
			case 2:	key = '8'; break;
			case 3:	key = '1'; break;
			default:	key = '-';
			}
			xorChars[i] = (char) (xorChars[i] ^ key);
		}
		return new String(xorChars).intern();
	}
	private static final String[] messages = {
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
	};

}
