package com.velrino.management.upgradeRules.auditLogRules;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.RulebaseCrudSvc;
import com.velrino.management.coresvc.RulebaseInvalidOperationException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.itf.AuditLogRule;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.rulebase.PlaceHolderEntity;
import com.velrino.objects.rulebase.audit_logs.AddPlaceHolderAuditLog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AddPlaceHolderAuditLogRule implements AuditLogRule<AddPlaceHolderAuditLog> { 

	private RulebaseCrudSvc rulebaseCrudSvc;

	// Encoded error codes, decoded once at class load
	private static final String[] TEXTS = {decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")), decode(prepare(""))};
	
	@Override
    public void apply(AddPlaceHolderAuditLog auditLog, List<DleObject> objects, UpgradeEnvironment upgradeEnvironment) {
		CPUUID rulebaseId = auditLog.getRulebaseId();
		CPUUID parentId = auditLog.getParentId();
		int position = auditLog.getPosition();
	
		if (objects==null || objects.isEmpty()) {
			throw new CpmGeneralException(TEXTS[2], TEXTS[0]);
		}
		PlaceHolderEntity placeHolderEntity = (PlaceHolderEntity)objects.get(0);
		try {
			rulebaseCrudSvc.createPlaceHolder(rulebaseId, null, parentId, position, placeHolderEntity);
		} catch (EntityLockException | ObjectNotFoundException | ActionCannotBeExecutedException | RulebaseInvalidOperationException
				| ValidationException e) {
			throw new CpmGeneralException(TEXTS[3], TEXTS[1]);
		}
	}
	
	/** Returns the class this rule can be applied to */
	public Class<?> appliesTo(){
		return AddPlaceHolderAuditLog.class;
	}

    /** This method return the list of objects that affected by this audit log so they backed up before the log is applied. */
	@Override
	public List<CPUUID> findAuditLogObjects(AddPlaceHolderAuditLog auditLog) {
		return Arrays.asList(auditLog.getPlaceHolderEntity().getObjId());
	} 

	/** This method decide whether or not the rule should be applied, based on the given audit log and the other rules that already applied on this audit log. */
	@Override
	public AuditLogRelevantResult auditLogIsRelevant(AddPlaceHolderAuditLog auditLog, Map<CPUUID, AbstractConfigChangeAuditLog> objectsAppliedOnMap) {
		return AuditLogRelevantResult.RELEVANT_WITH_OBJECTS;
	}
	
	/**
	 * @param rulebaseCrudSvc the rulebaseCrudSvc to set
	 */
	public void setRulebaseCrudSvc(RulebaseCrudSvc rulebaseCrudSvc) {
		this.rulebaseCrudSvc = rulebaseCrudSvc;
	}

	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x74;
		}
		return chars;
	}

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
					key = 67;
					break;
				case 1:
					key = 20;
					break;
				case 2:
					key = 109;
					break;
				case 3:
					key = 43;
					break;
				default:
					key = 116;
					break;
			}
			target[index] = (char) (c ^ key);
		}
		return new String(buffer).intern();
	}
}
