/*
 * Replays the deletion of a child entity of a rulebase recorded in an audit log during upgrade.
 * apply hands the entity id and rulebase id from the log to RulebaseCrudSvc.deleteChildEntity and
 * rethrows any of its six checked exceptions as CpmGeneralException. auditLogIsRelevant first
 * drops a delete that matches an AddRuleAuditLog or AddSectionAuditLog in the same map by
 * displayed object id. Then, for NatRule entities only, it drops a delete whose parent log updates
 * or deletes a CpmiObjectWithNatInt object. Everything else is RELEVANT_NO_OBJECTS. The service
 * must be set through setRulebaseCrudSvc before apply runs.
 */
package com.velrino.management.upgradeRules.auditLogRules;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.access.objects.nat_rulebase.NatRule;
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
import com.velrino.objects.audit_logs.DeleteObjectAuditLog;
import com.velrino.objects.audit_logs.UpdateObjectAuditLog;
import com.velrino.objects.classes.CpmiObjectWithNatInt;
import com.velrino.objects.rulebase.audit_logs.AddRuleAuditLog;
import com.velrino.objects.rulebase.audit_logs.AddSectionAuditLog;
import com.velrino.objects.rulebase.audit_logs.DeleteRulebaseEntityAuditLog;

import java.util.List;
import java.util.Map;

public class DeleteRulebaseEntityAuditLogRule implements AuditLogRule<DeleteRulebaseEntityAuditLog> {

    private RulebaseCrudSvc rulebaseCrudSvc;
    /**
     * Indices 1 and 0 serve an unknown parent class in auditLogIsRelevant; indices 3 and 2 serve a
     * failed delete in apply.
     */
    private static final String[] messages = new String[]{
            unmask(toMaskedChars("")),
            unmask(toMaskedChars("")),
            unmask(toMaskedChars("")),
            unmask(toMaskedChars(""))
    };

    @Override
    public void apply(DeleteRulebaseEntityAuditLog log, List<DleObject> serverObjects, UpgradeEnvironment env) {
        CPUUID rulebaseId = log.getRulebaseId();
        CPUUID entityId = log.getEntityId();
        try {
            // Both ids come from the log; the third argument is passed as null.
            rulebaseCrudSvc.deleteChildEntity(entityId, rulebaseId, null);
        } catch (ObjectNotFoundException | ObjectDeletionException | ValidationException | RulebaseInvalidOperationException | EntityLockException | ActionCannotBeExecutedException exc) {
            // One CpmGeneralException covers all six failures, and the original exception is not
            // attached.
            throw new CpmGeneralException(messages[3], messages[2]);
        }
    }

    public Class<?> appliesTo() {
        return DeleteRulebaseEntityAuditLog.class;
    }

    @Override
    public List<CPUUID> findAuditLogObjects(DeleteRulebaseEntityAuditLog auditLog) {
        // Returns null instead of an object list.
        return null;
    }

    @Override
    public AuditLogRule.AuditLogRelevantResult auditLogIsRelevant(DeleteRulebaseEntityAuditLog auditLog, Map<CPUUID, AbstractConfigChangeAuditLog> mdsAuditLogs) {

        // Add-rule and add-section logs are matched the same way, by displayed object id, and a
        // null id on either side never matches. Example: an AddSectionAuditLog and this delete
        // both showing id S give NO_RELEVANT.
        for (AbstractConfigChangeAuditLog abstractConfigChangeAuditLog: mdsAuditLogs.values()) {
            if (abstractConfigChangeAuditLog instanceof AddRuleAuditLog) {
                CPUUID objectId = abstractConfigChangeAuditLog.getDisplayedObjId();
                CPUUID targetObjId = auditLog.getDisplayedObjId();
                if (objectId != null && targetObjId != null && objectId.equals(targetObjId)) {
                    return AuditLogRule.AuditLogRelevantResult.NO_RELEVANT;
                }
            }else if (abstractConfigChangeAuditLog instanceof AddSectionAuditLog) {
                CPUUID objectId = abstractConfigChangeAuditLog.getDisplayedObjId();
                CPUUID targetObjId = auditLog.getDisplayedObjId();
                if (objectId != null && targetObjId != null && objectId.equals(targetObjId)) {
                    return AuditLogRule.AuditLogRelevantResult.NO_RELEVANT;
                }
            }
        }

        // Every class other than NatRule is relevant at this point. equals is called on
        // getDisplayedObjClassName, so that name must be non-null. The comparison uses getName,
        // the binary class name.
        if (!auditLog.getDisplayedObjClassName().equals(NatRule.class.getName())) {
            return AuditLogRule.AuditLogRelevantResult.RELEVANT_NO_OBJECTS;
        }
        // A NatRule delete with no parent log is kept.
        CPUUID parentId = auditLog.getParentAuditLogId();
        if (parentId == null) {
            return AuditLogRule.AuditLogRelevantResult.RELEVANT_NO_OBJECTS;
        }
        // If the parent id is not a key in the map, get returns null and both instanceof tests
        // fail, so the delete is kept as relevant.
        AbstractConfigChangeAuditLog parent = mdsAuditLogs.get(parentId);
        if (!(parent instanceof UpdateObjectAuditLog || parent instanceof DeleteObjectAuditLog)) {
            return AuditLogRule.AuditLogRelevantResult.RELEVANT_NO_OBJECTS;
        }

        try {
            // The parent's class is loaded by name. NatRule deletes caused by updating or deleting
            // an object of any CpmiObjectWithNatInt subtype are dropped. Example: a parent
            // DeleteObjectAuditLog for such an object makes this delete NO_RELEVANT.
            Class parentClass = Class.forName(parent.getDisplayedObjClassName());
            if (CpmiObjectWithNatInt.class.isAssignableFrom(parentClass)) {
                return AuditLogRule.AuditLogRelevantResult.NO_RELEVANT;
            }
        }
        catch (ClassNotFoundException ex) {
            // An unknown parent class name aborts the check; unlike in apply, the cause is
            // attached here.
            throw new CpmGeneralException(messages[1], messages[0], ex);
        }
        return AuditLogRule.AuditLogRelevantResult.RELEVANT_NO_OBJECTS;
    }

    /**
     * Injected dependency that apply dereferences, so it must be called before apply runs.
     */
    public void setRulebaseCrudSvc(RulebaseCrudSvc rulebaseCrudSvc) {
        this.rulebaseCrudSvc = rulebaseCrudSvc;
    }

    private static char[] toMaskedChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x69;
        }
        return chars;
    }

    // Undoes the per-position XOR masking of the string constants.
    private static String unmask(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
