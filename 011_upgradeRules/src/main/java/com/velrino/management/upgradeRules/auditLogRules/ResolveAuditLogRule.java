/*
 * Replays a recorded placeholder resolution during upgrade. apply creates a new rule through
 * ObjectCrudSvc.create using the class name of the entity stored in the audit log. It copies id,
 * name, folder, owner, parent and position onto that rule, then calls RulebaseCrudSvc.resolve
 * followed by updateEntity. Both services are injected through setters and must be present before
 * apply. Four checked exception types from the two rulebase calls become a CpmGeneralException.
 * auditLogIsRelevant always reports RELEVANT_NO_OBJECTS.
 */
package com.velrino.management.upgradeRules.auditLogRules;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.RulebaseCrudSvc;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.itf.AuditLogRule;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.rulebase.RulebaseEntity;
import com.velrino.objects.rulebase.RulebaseRule;
import com.velrino.objects.rulebase.audit_logs.ResolveAuditLog;

import java.util.List;
import java.util.Map;

public class ResolveAuditLogRule implements AuditLogRule<ResolveAuditLog> {

    /**
     * Used for resolve and updateEntity, and set via setRulebaseCrudSvc.
     */
    private RulebaseCrudSvc rulebaseCrudSvc;
    /**
     * Used only to create the new rule instance, and set via setObjectCrudSvc.
     */
    private ObjectCrudSvc objectCrudSvc;

    /**
     * Computed once at class load; apply passes entry 0 and then entry 1.
     */
    private static final String[] exceptionMessages = {decode(toChars("")),
            decode(toChars(""))};

    @Override
    public void apply(ResolveAuditLog auditLog, List<DleObject> dleObjects, UpgradeEnvironment environment) {
        CPUUID placeHolderId = auditLog.getPlaceHolderId();
        CPUUID policyId = auditLog.getPolicyId();
        RulebaseEntity rulebaseEntity = auditLog.getRulebaseEntity();

        // create receives the runtime class name of the logged entity, and the result is cast to
        // RulebaseRule. For that cast to succeed, the logged entity's class must yield a
        // RulebaseRule; otherwise ClassCastException is thrown before any service call.
        RulebaseRule rulebaseRule = (RulebaseRule) objectCrudSvc.create(rulebaseEntity.getClass().getName());
        // The new rule takes the logged entity's object id. Only these six properties are copied,
        // and every other field keeps whatever create gave it.
        rulebaseRule.setObjId(rulebaseEntity.getObjId());
        rulebaseRule.setName(rulebaseEntity.getName());
        rulebaseRule.setFolder(rulebaseEntity.getFolder());
        rulebaseRule.setOwner(rulebaseEntity.getOwner());
        rulebaseRule.setParent(rulebaseEntity.getParent());
        rulebaseRule.setPosition(rulebaseEntity.getPosition());

        try {
            // resolve runs first with the placeholder id, the rule and the policy id. updateEntity
            // then saves the rule with null as its second argument. If resolve throws,
            // updateEntity is skipped.
            rulebaseCrudSvc.resolve(placeHolderId, rulebaseRule, policyId);
            rulebaseCrudSvc.updateEntity(rulebaseRule, null);
        } catch (EntityLockException | ObjectNotFoundException | ActionCannotBeExecutedException | ValidationException e) {
            // The caught exception is not passed into CpmGeneralException.
            throw new CpmGeneralException(exceptionMessages[0], exceptionMessages[1]);
        }
    }

    @Override
    public Class<?> appliesTo() {
        return ResolveAuditLog.class;
    }

    @Override
    public List<CPUUID> findAuditLogObjects(ResolveAuditLog auditLog) {
        // Returns null instead of a list of ids.
        return null;
    }

    @Override
    public AuditLogRelevantResult auditLogIsRelevant(ResolveAuditLog auditLog, Map<CPUUID, AbstractConfigChangeAuditLog> auditLogsMapId) {
        // Every resolve log is replayed; the parent map is not consulted.
        return AuditLogRelevantResult.RELEVANT_NO_OBJECTS;
    }

    public void setRulebaseCrudSvc(RulebaseCrudSvc rulebaseCrudSvc) {
        this.rulebaseCrudSvc = rulebaseCrudSvc;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    // First step of decoding an obfuscated string constant
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            // Only a length-one array is XORed with 0x1d, which is 29, the same value decode uses
            // where i % 5 == 4.
            chars[0] ^= 0x1d;
        }
        return chars;
    }

    // XORs each character with a repeating five-value key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Index 3 gives key 98. Index 9 gives 9 % 5 = 4 and key 29.
            switch (i % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 29;
                    break;
            }
            // The array is modified in place, one character per iteration.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Equal outputs share the interned instance.
        return new String(chars).intern();
    }
}
