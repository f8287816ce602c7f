/*
 * Resolves threat-rule parent rules from the global domain into a local domain during upgrade. On
 * the first work session, doAssignDuringUpgrade builds a new ThreatRule for each resolved parent
 * rule, maps its ids to their local replacements through replaceObjIdManagerSvc, and passes it to
 * rulebaseCrudSvc.resolve against the domain placeholder. On later sessions it calls
 * doReassignDuringUpgrade, which loads each existing local rule, resets its exceptions and sets
 * the parent-rule flag. All three collaborators come in through setters and must be set before any
 * assign call.
 */
package com.velrino.management.upgradeRules.assignmentProviders;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.RulebaseCrudSvc;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.itf.ImportGlobalDomainAssignmentSvc;
import com.velrino.management.upgrade.itf.ReplaceObjIdManagerSvc;
import com.velrino.management.upgrade.objects.ResolvedParentRuleStructure;
import com.velrino.management.upgrade.objects.UpgradeAssignGlobalDomainParameter;
import com.velrino.management.upgrade.objects.UpgradeAssignPolicyParameter;
import com.velrino.objects.threat_rulebase.ThreatRule;

import java.util.List;

public class ImportThreatPolicyAssignmentSvcImpl implements ImportGlobalDomainAssignmentSvc {
	private static final CPLogger logger = new CPLogger(ImportThreatPolicyAssignmentSvcImpl.class);

	private ObjectCrudSvc objectCrudSvc;
	private RulebaseCrudSvc rulebaseCrudSvc;
	/**
	 * Maps an id to its replacement in a given local domain; every id written into a rule passes
	 * through it.
	 */
	private ReplaceObjIdManagerSvc replaceObjIdManagerSvc;

	// Encoded log messages and error codes, decoded once at class load
	private static final String[] TEXTS = {decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare(""))};
	
	@Override
	public boolean isRelevant(UpgradeAssignGlobalDomainParameter parameter) {
		// Only a parameter whose global domain equals the GLOBAL_DOMAIN constant is handled;
		// equals is called on the parameter's value, so that value must be non-null.
		return parameter.getGlobalDomain().equals(ObjectsConstants.Domains.GLOBAL_DOMAIN);
	}

	@Override
    public void doAssignDuringUpgrade(UpgradeAssignGlobalDomainParameter parameter) {
		// Later work sessions take the update path and return here, before the creation loop runs.
		if(!parameter.isFirstWorkSession()) {
			TdLog.info(logger, TEXTS[3]);
			doReassignDuringUpgrade(parameter);
			return;
		}
    	TdLog.info(logger, TEXTS[5]);
		
		// The cast throws ClassCastException unless the caller passes an
		// UpgradeAssignPolicyParameter, the type that carries the resolved parent rules.
		UpgradeAssignPolicyParameter policyAssignParameter = ((UpgradeAssignPolicyParameter) parameter);
		List<ResolvedParentRuleStructure> parentRulesArr = policyAssignParameter.getResolvedParentRulesList();
		
		for (ResolvedParentRuleStructure resolvedRuleStruct : parentRulesArr) {
			CPUUID domainPlaceHolder = resolvedRuleStruct.getDomainPlaceHolder();
			// The policy id is mapped as well; the mapped id is the local placeholder given to
			// resolve.
			CPUUID localPlaceHolderId = replaceObjIdManagerSvc.getReplacedObjId(parameter.getLocalDomain(), resolvedRuleStruct.getPolicyId());
			ThreatRule ruleToResolve = (ThreatRule) resolvedRuleStruct.getParentRule();
			
			// Map the ids referenced by the parent rule to their replaced ids in the local domain
			CPUUID resolvedRuleId = replaceObjIdManagerSvc.getReplacedObjId(parameter.getLocalDomain(), ruleToResolve.getObjId());
			CPUUID resolvedOwner = replaceObjIdManagerSvc.getReplacedObjId(parameter.getLocalDomain(), ruleToResolve.getOwner());
			CPUUID resolvedParent = replaceObjIdManagerSvc.getReplacedObjId(parameter.getLocalDomain(), ruleToResolve.getParent());
			CPUUID resolvedPosition = replaceObjIdManagerSvc.getReplacedObjId(parameter.getLocalDomain(), ruleToResolve.getExceptions());
			CPUUID resolvedLayer = replaceObjIdManagerSvc.getReplacedObjId(parameter.getLocalDomain(), ruleToResolve.getFolder());
			
			// A new entity is filled rather than reusing ruleToResolve, so each id field carries
			// the local replacement while name and position are copied unchanged.
			ThreatRule parentRule = (ThreatRule) objectCrudSvc.create(ThreatRule.class.getName());
			parentRule.setObjId(resolvedRuleId);
			parentRule.setName(ruleToResolve.getName());
			parentRule.setFolder(resolvedLayer);
			parentRule.setOwner(resolvedOwner);
			parentRule.setParent(resolvedParent);
			parentRule.setPosition(ruleToResolve.getPosition());
			// The exceptions field gets the mapped value of the source rule's exceptions, held in
			// resolvedPosition; the position on the line above is copied raw.
			parentRule.setExceptions(resolvedPosition);
			parentRule.setParentRuleForDomainPolicy(true);
			
			try {
				TdLog.info(logger, TEXTS[0], domainPlaceHolder, localPlaceHolderId);
				rulebaseCrudSvc.resolve(domainPlaceHolder, parentRule, localPlaceHolderId);
			} catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
				// Any of the four caught failures ends the whole loop: rules resolved earlier in
				// the list stay resolved and the rest are never attempted.
				TdLog.error(logger, TEXTS[2], 
						parentRule.getObjId(), e);
				throw new CpmGeneralException(TEXTS[1], TEXTS[4]);
			}
		}
    }

	
	/**
	 *  Re-applies the exceptions of the existing parent rules and marks them as domain policy parent rules.
	 */
	@Override
	public void doReassignDuringUpgrade(UpgradeAssignGlobalDomainParameter parameter) {
		UpgradeAssignPolicyParameter policyAssignParameter = ((UpgradeAssignPolicyParameter) parameter);
		List<ResolvedParentRuleStructure> parentRulesArr = policyAssignParameter.getResolvedParentRulesList();
		
		for (ResolvedParentRuleStructure resolvedRuleStruct : parentRulesArr) {
			ThreatRule ruleToResolve = (ThreatRule) resolvedRuleStruct.getParentRule();
			try {
				TdLog.info(logger, TEXTS[11],
						ruleToResolve.getObjId(), ruleToResolve.getExceptions());
				// The rule is looked up by its mapped owner and mapped id, so it must already
				// exist in the local domain; otherwise ObjectNotFoundException leads to the first
				// handler.
				ThreatRule rule = (ThreatRule) rulebaseCrudSvc.getRuleBaseEntity(replaceObjIdManagerSvc.getReplacedObjId(parameter.getLocalDomain(), ruleToResolve.getOwner()),
						replaceObjIdManagerSvc.getReplacedObjId(parameter.getLocalDomain(), ruleToResolve.getObjId()));
				rule.setExceptions(replaceObjIdManagerSvc.getReplacedObjId(parameter.getLocalDomain(), ruleToResolve.getExceptions()));	
				rule.setParentRuleForDomainPolicy(true);
				// Only the exceptions and the parent-rule flag change; every other field of the
				// loaded rule is written back as read.
				rulebaseCrudSvc.updateEntity(rule, null);
			} catch (ObjectNotFoundException e) {
				TdLog.error(logger, TEXTS[12], 
						ruleToResolve.getObjId(), e);
				// A missing rule and a failed update throw CpmGeneralException with different text
				// pairs, so callers can tell the two cases apart.
				throw new CpmGeneralException(TEXTS[9], TEXTS[7]);
			} catch (ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
				TdLog.error(logger, TEXTS[10], 
						ruleToResolve.getObjId(), e);
				throw new CpmGeneralException(TEXTS[6], TEXTS[8]);
			}
		}
    }
	@Override
	public void doRemoveDuringUpgrade(UpgradeAssignGlobalDomainParameter parameter) {
	}
	
	/**
	 * Each of these setters must run before an assign method is called, or the first use of that
	 * field throws NullPointerException.
	 */
	public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
		this.objectCrudSvc = objectCrudSvc;
	}
	
	public void setRulebaseCrudSvc(RulebaseCrudSvc rulebaseCrudSvc) {
		this.rulebaseCrudSvc = rulebaseCrudSvc;
	}

	public void setReplaceObjIdManagerSvc(
			ReplaceObjIdManagerSvc replaceObjIdManagerSvc) {
		this.replaceObjIdManagerSvc = replaceObjIdManagerSvc;
	}

	/**
	 * A one-char array has its char XORed with 0x30 here; an array of any other length is returned
	 * untouched.
	 */
	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x30;
		}
		return chars;
	}

	/**
	 * XORs each char in place with a key picked by index mod 5, so indices 0, 5 and 10 use 113 and
	 * index 7 uses 92. The key cycle repeats every five chars. A one-char input is XORed twice,
	 * once with 0x30 in prepare and once with 113 here. The returned string is interned.
	 */
	private static String decode(char[] chars) {
		int length = chars.length;
		char[] buffer = chars;
		for (int i = 0; (length = length) > i; i++) {
			char[] target = buffer;
			int index = i;
			char c = target[index];
			int key;
			switch (i % 5) {
				case 0:
					key = 113;
					break;
				case 1:
					key = 83;
					break;
				case 2:
					key = 92;
					break;
				case 3:
					key = 71;
					break;
				default:
					key = 48;
					break;
			}
			target[index] = (char) (c ^ key);
		}
		return new String(buffer).intern();
	}
}
