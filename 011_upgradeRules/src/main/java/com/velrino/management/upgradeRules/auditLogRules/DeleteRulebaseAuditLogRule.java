/*
 * Replays the deletion of an ordered rulebase recorded in an audit log during upgrade. apply
 * passes the log's rulebase id to RulebaseCrudSvc.deleteOrderedRuleBase and rethrows any of its
 * six checked exceptions as CpmGeneralException. auditLogIsRelevant drops a delete whose displayed
 * object id matches that of a CreateRulebaseAuditLog in the same map. Otherwise it reports
 * RELEVANT_NO_OBJECTS. The service comes from setRulebaseCrudSvc and must be set before apply
 * runs.
 */
package com.velrino.management.upgradeRules.auditLogRules;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectDeletionException;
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
import com.velrino.objects.rulebase.audit_logs.CreateRulebaseAuditLog;
import com.velrino.objects.rulebase.audit_logs.DeleteRulebaseAuditLog;

import java.util.List;
import java.util.Map;

public class DeleteRulebaseAuditLogRule implements AuditLogRule<DeleteRulebaseAuditLog> {

    /**
     * Injected through setRulebaseCrudSvc and null until then, so apply depends on the setter
     * having run.
     */
    private RulebaseCrudSvc rulebaseCrudSvc;
    /**
     * Message pair for a failed delete in apply, passed as index 1 and then index 0.
     */
    private static final String[] messages = new String[]{
        unmask(toMaskedChars("")),
        unmask(toMaskedChars(""))
    };

    @Override
    public void apply(DeleteRulebaseAuditLog log, List<DleObject> serverObjects, UpgradeEnvironment env) {
        CPUUID rulebaseId = log.getRulebaseId();
        try {
            // Only the rulebase id from the log is used; the second argument is passed as null.
            rulebaseCrudSvc.deleteOrderedRuleBase(rulebaseId, null);
        } catch (ObjectNotFoundException | ObjectDeletionException | ValidationException | RulebaseInvalidOperationException | EntityLockException | ActionCannotBeExecutedException exc) {
            // The same two messages are used for every failure, and the original exception is not
            // attached.
            throw new CpmGeneralException(messages[1], messages[0]);
        }
    }

    public Class<?> appliesTo() {
        return DeleteRulebaseAuditLog.class;
    }

    @Override
    public List<CPUUID> findAuditLogObjects(DeleteRulebaseAuditLog auditLog) {
        // Returns null instead of an object list.
        return null;
    }

    @Override
    public AuditLogRule.AuditLogRelevantResult auditLogIsRelevant(DeleteRulebaseAuditLog auditLog, Map<CPUUID, AbstractConfigChangeAuditLog> mdsAuditLogs) {

        // Matching uses getDisplayedObjId on both logs, not the rulebase id that apply uses.
        // Example: a create and a delete that both show displayed id R give NO_RELEVANT. If either
        // id is null, the pair never matches.
        for (AbstractConfigChangeAuditLog abstractConfigChangeAuditLog: mdsAuditLogs.values()) {
            if (abstractConfigChangeAuditLog instanceof CreateRulebaseAuditLog) {
                CPUUID objectId = abstractConfigChangeAuditLog.getDisplayedObjId();
                CPUUID targetObjId = auditLog.getDisplayedObjId();
                if (objectId != null && targetObjId != null && objectId.equals(targetObjId)) {
                    return AuditLogRule.AuditLogRelevantResult.NO_RELEVANT;
                }
            }
        }

        // Reached when no create in the map matches, including when the map is empty.
        return AuditLogRule.AuditLogRelevantResult.RELEVANT_NO_OBJECTS;
    }

    public void setRulebaseCrudSvc(RulebaseCrudSvc rulebaseCrudSvc) {
        this.rulebaseCrudSvc = rulebaseCrudSvc;
    }

    private static char[] toMaskedChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 7;
        }
        return chars;
    }

    // Undoes the per-position XOR masking of the string constants.
    private static String unmask(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 101;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
