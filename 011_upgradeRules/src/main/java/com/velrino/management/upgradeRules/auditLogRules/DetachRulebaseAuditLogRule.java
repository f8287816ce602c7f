/*
 * Replays a recorded detach of a single child rulebase during upgrade. apply takes the field name
 * and three ids from the audit log and passes them to detachChildRulebase on the injected
 * RulebaseCrudSvc. It wraps five checked exception types in a CpmGeneralException built from two
 * static strings. auditLogIsRelevant skips the replay when the log's parent audit log is exactly a
 * DeleteRulebaseEntityAuditLog; otherwise it reports the log relevant with no objects. The service
 * must be set through setRulebaseCrudSvc before apply runs.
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
import com.velrino.objects.rulebase.audit_logs.DeleteRulebaseEntityAuditLog;
import com.velrino.objects.rulebase.audit_logs.DetachRulebaseAuditLog;

import java.util.List;
import java.util.Map;

public class DetachRulebaseAuditLogRule implements AuditLogRule<DetachRulebaseAuditLog> {
    /**
     * Stays null until setRulebaseCrudSvc is called, and apply uses it without a null check.
     */
    private RulebaseCrudSvc rulebaseCrudSvc;

    /**
     * Computed once at class load by running each literal through toChars and then decode. apply
     * uses entries 0 and 1 in that order.
     */
    private static final String[] exceptionMessages = {decode(toChars("")),
            decode(toChars(""))};

    @Override
    public void apply(DetachRulebaseAuditLog auditLog, List<DleObject> dleObjects, UpgradeEnvironment environment) {
        String fieldName = auditLog.getFieldName();
        CPUUID rulebaseId = auditLog.getRulebaseId();
        CPUUID parentRuleId = auditLog.getParentRuleId();
        CPUUID childRulebaseId = auditLog.getChildRulebaseId();

        try {
            // The argument order is field name, owning rulebase, parent rule, child rulebase, and
            // then null for the last parameter. Each caught type produces the same
            // CpmGeneralException, and e is not attached to it.
            rulebaseCrudSvc.detachChildRulebase(fieldName, rulebaseId, parentRuleId, childRulebaseId, null);
        } catch (ObjectNotFoundException | ObjectDeletionException | EntityLockException | ValidationException | ActionCannotBeExecutedException e) {
            throw new CpmGeneralException(exceptionMessages[0], exceptionMessages[1]);
        }
    }

    @Override
    public Class<?> appliesTo() {
        return DetachRulebaseAuditLog.class;
    }

    @Override
    public List<CPUUID> findAuditLogObjects(DetachRulebaseAuditLog auditLog) {
        // Returns null instead of a list of ids.
        return null;
    }

    @Override
    public AuditLogRelevantResult auditLogIsRelevant(DetachRulebaseAuditLog auditLog, Map<CPUUID, AbstractConfigChangeAuditLog> auditLogsMapId) {
        // Without a parent log, the detach is always replayed.
        if (auditLog.getParentAuditLogId() == null) {
            return AuditLogRelevantResult.RELEVANT_NO_OBJECTS;
        }

        // Because equals compares classes, only an exact DeleteRulebaseEntityAuditLog parent makes
        // this log NO_RELEVANT. The parent id must be a key in the map, otherwise get returns null
        // and getClass throws.
        if (auditLogsMapId.get(auditLog.getParentAuditLogId()).getClass().equals(DeleteRulebaseEntityAuditLog.class)) {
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
        char[] chars = value.toCharArray();
        // Only a length-one array is XORed with 0x10, which is 16, the same value decode uses
        // where i % 5 == 4. Other lengths, including zero, are returned as they are.
        if (chars.length == 1) {
            chars[0] ^= 0x10;
        }
        return chars;
    }

    // XORs each character with a repeating five-value key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The keys cycle by index. Index 8 gives 8 % 5 = 3 and key 62, and index 10 wraps to
            // key 38.
            switch (i % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 16;
                    break;
            }
            // Each character is overwritten in place with its XOR against the key. A second pass
            // with the same keys gives back the original array.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Equal results share the interned pooled instance.
        return new String(chars).intern();
    }

}
