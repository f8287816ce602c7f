/*
 * Replays a recorded detach of all child rulebases during upgrade. apply reads the field name and
 * rulebase id from the audit log and passes them to detachAllChildRulebases on the injected
 * RulebaseCrudSvc. Any of five checked exception types from that call becomes one
 * CpmGeneralException built from two static strings. auditLogIsRelevant decides whether the log is
 * replayed at all, and skips it when its parent log is exactly a DeleteRulebaseAuditLog.
 * setRulebaseCrudSvc must be called before apply, because apply dereferences the field without a
 * check.
 */
package com.velrino.management.upgradeRules.auditLogRules;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectDeletionException;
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
import com.velrino.objects.rulebase.audit_logs.DeleteRulebaseAuditLog;
import com.velrino.objects.rulebase.audit_logs.DetachAllChildRulebasesAuditLog;

import java.util.List;
import java.util.Map;

public class DetachAllChildRulebasesAuditLogRule implements AuditLogRule<DetachAllChildRulebasesAuditLog> {
    /**
     * Null until setRulebaseCrudSvc runs, so calling apply before injection throws
     * NullPointerException.
     */
    private RulebaseCrudSvc rulebaseCrudSvc;

    /**
     * Built once during class initialisation by passing each literal through toChars and then
     * decode. apply passes entry 0 and then entry 1 to CpmGeneralException.
     */
    private static final String[] exceptionMessages = {decode(toChars("")),
            decode(toChars(""))};

    @Override
    public void apply(DetachAllChildRulebasesAuditLog auditLog, List<DleObject> dleObjects, UpgradeEnvironment environment) {
        String fieldname = auditLog.getFieldName();
        CPUUID rulebaseId = auditLog.getRulebaseId();

        try {
            // The third argument is always null. All five caught types lead to the same
            // CpmGeneralException, and the caught exception e is not passed into it.
            rulebaseCrudSvc.detachAllChildRulebases(fieldname, rulebaseId, null);
        } catch (ObjectNotFoundException | ObjectDeletionException | EntityLockException
                | ValidationException | ActionCannotBeExecutedException e) {
            throw new CpmGeneralException(exceptionMessages[0], exceptionMessages[1]);
        }
    }

    @Override
    public Class<?> appliesTo() {
        return DetachAllChildRulebasesAuditLog.class;
    }

    @Override
    public List<CPUUID> findAuditLogObjects(DetachAllChildRulebasesAuditLog auditLog) {
        // Returns null; auditLogIsRelevant only ever answers RELEVANT_NO_OBJECTS or NO_RELEVANT
        // for this log type.
        return null;
    }

    @Override
    public AuditLogRelevantResult auditLogIsRelevant(DetachAllChildRulebasesAuditLog auditLog, Map<CPUUID, AbstractConfigChangeAuditLog> auditLogsMapId) {
        // A log without a parent log is always replayed.
        if (auditLog.getParentAuditLogId() == null) {
            return AuditLogRelevantResult.RELEVANT_NO_OBJECTS;
        }

        // This is an exact class comparison, not instanceof, so a parent that is a subclass of
        // DeleteRulebaseAuditLog falls to the else branch. Precondition: the map must hold the
        // parent id, because get returns null for an absent key and getClass on null throws.
        if (auditLogsMapId.get(auditLog.getParentAuditLogId()).getClass().equals(DeleteRulebaseAuditLog.class)) {
            return AuditLogRelevantResult.NO_RELEVANT;
        } else {
            return AuditLogRelevantResult.RELEVANT_NO_OBJECTS;
        }
    }

    public void setRulebaseCrudSvc(RulebaseCrudSvc rulebaseCrudSvc) {
        this.rulebaseCrudSvc = rulebaseCrudSvc;
    }

    // First step of decoding an obfuscated string constant
    private static char[] toChars(String value) {
        // toCharArray returns a new array, so the in-place changes here and in decode leave the
        // literal untouched.
        char[] chars = value.toCharArray();
        // Only a one-character array gets this extra XOR. 0x46 is 70, the same key that decode
        // uses where i % 5 == 4. Arrays of any other length pass through unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x46;
        }
        return chars;
    }

    // XORs each character with a repeating five-value key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is chosen by index modulo 5. For example, index 7 gives 7 % 5 = 2 and key
            // 22, and index 5 wraps back to key 83.
            switch (i % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 70;
                    break;
            }
            // XOR with the same key is its own inverse, so applying a second pass restores the
            // input characters.
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled String instance, so equal results share one object.
        return new String(chars).intern();
    }
}
