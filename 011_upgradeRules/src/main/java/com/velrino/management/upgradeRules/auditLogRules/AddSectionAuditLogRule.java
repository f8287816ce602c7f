/*
 * Replays an add-section audit log during upgrade by inserting a section into a rulebase through
 * RulebaseCrudSvc and moving the following rules into it. auditLogIsRelevant decides whether the
 * entry is replayed by looking for a delete entry with the same displayed id. findAuditLogObjects
 * supplies that id, and apply takes the section object from the head of the relevant-object list.
 * The service must be injected with setRulebaseCrudSvc before apply runs. The five caught service
 * exceptions, and a null or empty object list, are reported as CpmGeneralException using messages
 * from the static errorMessages table.
 */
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
import com.velrino.objects.rulebase.RulebaseSection;
import com.velrino.objects.rulebase.audit_logs.AddSectionAuditLog;
import com.velrino.objects.rulebase.audit_logs.DeleteRulebaseEntityAuditLog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AddSectionAuditLogRule implements AuditLogRule<AddSectionAuditLog> {
    /**
     * Injected by setRulebaseCrudSvc; apply dereferences it, so it must be set first.
     */
    private RulebaseCrudSvc rulebaseCrudSvc;

    @Override
    public void apply(AddSectionAuditLog auditLog, List<DleObject> relevantObjects, UpgradeEnvironment environment) {
        // Only element 0 is read and extra entries are ignored. If the first element is not a
        // RulebaseSection, the cast throws ClassCastException, which the catch below does not
        // wrap.
        if (relevantObjects != null && !relevantObjects.isEmpty()) {
            // get the new section object
            RulebaseSection newSectionObject = (RulebaseSection) relevantObjects.get(0);

            CPUUID rulebaseId = auditLog.getRulebaseId();
            // The parent id is used as the insert-after anchor and the logged position as the fork
            // index. The second service argument is always null.
            CPUUID insertAfterId = auditLog.getParentId();
            int forkIndex = auditLog.getPosition();

            try {
                // add the section and move the following rules into it
                rulebaseCrudSvc.addChildNotNestedSectionAndMoveRulesInside(rulebaseId, null, insertAfterId, forkIndex, newSectionObject);
            } catch (ActionCannotBeExecutedException | ObjectNotFoundException | EntityLockException | ValidationException | RulebaseInvalidOperationException e) {
                // The caught exception is not attached; only messages 1 and 0 from the table reach
                // the caller.
                throw new CpmGeneralException(errorMessages[1], errorMessages[0]);
            }
        } else {
            // Reached when the list is null or empty, so there is no section to insert; uses
            // messages 2 and 3.
            throw new CpmGeneralException(errorMessages[2], errorMessages[3]);
        }
    }

    public Class<?> appliesTo() {
        return AddSectionAuditLog.class;
    }

    // return the id of the new section
    @Override
    public List<CPUUID> findAuditLogObjects(AddSectionAuditLog auditLog) {
        // Arrays.asList gives a fixed-size one-element list. A null displayed id yields a list
        // holding null, not an empty list.
        return Arrays.asList(auditLog.getDisplayedObjId());
    }

    @Override
    public AuditLogRelevantResult auditLogIsRelevant(AddSectionAuditLog auditLog, Map<CPUUID, AbstractConfigChangeAuditLog> auditLogForUpgrade) {
        // Scans every pending entry. The first DeleteRulebaseEntityAuditLog whose displayed id
        // equals this entry's makes the result NO_RELEVANT.
        for (AbstractConfigChangeAuditLog auditLogTo : auditLogForUpgrade.values()) {
            if (auditLogTo instanceof DeleteRulebaseEntityAuditLog) {
                CPUUID deletedId = auditLogTo.getDisplayedObjId();
                CPUUID createdId = auditLog.getDisplayedObjId();

                // Both ids must be non-null, so two null ids never count as a match.
                if (deletedId != null && createdId != null && createdId.equals(deletedId))
                    return AuditLogRelevantResult.NO_RELEVANT;
            }

        }
        return AuditLogRelevantResult.RELEVANT_WITH_OBJECTS;
    }

    public void setRulebaseCrudSvc(RulebaseCrudSvc rulebaseCrudSvc) {
        this.rulebaseCrudSvc = rulebaseCrudSvc;
    }

    /**
     * Built once at class load; each slot passes its literal through stringToChars and then
     * decodeString.
     */
    private static final String[] errorMessages = {decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars(""))};

    /**
     * A one-character input is XORed with 122 here and then with 45 by decodeString at index 0.
     * Other lengths pass through unchanged. toCharArray returns a fresh array, so the in-place XOR
     * never alters the literal.
     */
    private static char[] stringToChars(String s) {
        char[] result = s.toCharArray();
        if (result.length == 1) {
            result[0] ^= 122;
        }
        return result;
    }

    private static String decodeString(char[] array) {
        int len = array.length;
        for(int i = 0; i < len; i++) {
            // The key cycles with i % 5. For example, index 7 gives 7 % 5 = 2 and key 82. XOR is
            // its own inverse, so applying the same keys again restores the input.
            switch (i % 5) {
                case 0: {
                    array[i] ^= (char) 45;
                    break;
                }
                case 1: {
                    array[i] ^= (char) 38;
                    break;
                }
                case 2: {
                    array[i] ^= (char) 82;
                    break;
                }
                case 3: {
                    array[i] ^= (char) 85;
                    break;
                }
                default: {
                    array[i] ^= (char) 122;
                }
            }
        }
        // Interned so that equal messages share one String instance.
        return new String(array).intern();

    }
}
