/*
 * Replays a create-rulebase audit log during upgrade by storing a new ordered rulebase with its
 * root section through RulebaseCrudSvc. findAuditLogObjects names the rulebase id and the root
 * section id in that order, matching positions 0 and 1 that apply reads from relevantObjects.
 * auditLogIsRelevant drops the entry when a DeleteRulebaseAuditLog among the pending logs has the
 * same displayed id. setRulebaseCrudSvc must be called before apply.
 */
package com.velrino.management.upgradeRules.auditLogRules;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.RulebaseCrudSvc;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.itf.AuditLogRule;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.rulebase.OrderedRulebase;
import com.velrino.objects.rulebase.RulebaseSection;
import com.velrino.objects.rulebase.audit_logs.CreateRulebaseAuditLog;
import com.velrino.objects.rulebase.audit_logs.DeleteRulebaseAuditLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CreateRulebaseAuditLogRule implements AuditLogRule<CreateRulebaseAuditLog> {
    private RulebaseCrudSvc rulebaseCrudSvc;

    @Override
    public void apply(CreateRulebaseAuditLog auditLog, List<DleObject> relevantObjects, UpgradeEnvironment environment) {
        // At least two objects are required. With fewer, including a null or empty list, the else
        // branch throws with messages 2 and 1. Entries after index 1 are ignored.
        if (relevantObjects != null && !relevantObjects.isEmpty() && relevantObjects.size() >= 2) {
            // get the new rulebase and its root section
            OrderedRulebase rulebase = (OrderedRulebase) relevantObjects.get(0);
            // If either object has another type, the cast throws ClassCastException, which is not
            // turned into CpmGeneralException.
            RulebaseSection rootSection = (RulebaseSection) relevantObjects.get(1);


            try {
                // run createAndStoreOrderedRuleBase API from RulebaseCrudSvc
                rulebaseCrudSvc.createAndStoreOrderedRuleBase(rulebase, rootSection);
            } catch (ValidationException e) {
                // Only ValidationException is caught; it is replaced by messages 3 and 0, and its
                // cause is dropped.
                throw new CpmGeneralException(errorMessages[3], errorMessages[0]);

            }

        } else {
            throw new CpmGeneralException(errorMessages[2], errorMessages[1]);
        }
    }

    public Class<?> appliesTo() {
        return CreateRulebaseAuditLog.class;
    }

    @Override
    public List<CPUUID> findAuditLogObjects(CreateRulebaseAuditLog auditLog) {
        // Returns a mutable ArrayList holding the rulebase id first and the root section id
        // second.
        List<CPUUID> list = new ArrayList<>();
        list.add(auditLog.getRulebaseObject().getObjId());
        list.add(auditLog.getRootSectionId());
        return list;
    }

    @Override
    public AuditLogRelevantResult auditLogIsRelevant(CreateRulebaseAuditLog auditLog, Map<CPUUID, AbstractConfigChangeAuditLog> auditLogForUpgrade) {
        for (AbstractConfigChangeAuditLog auditLogTo: auditLogForUpgrade.values()){
            // Only DeleteRulebaseAuditLog is matched; any other log type leaves the entry
            // relevant.
            if (auditLogTo instanceof  DeleteRulebaseAuditLog){
                CPUUID deletedId = auditLogTo.getDisplayedObjId();
                CPUUID createdId = auditLog.getDisplayedObjId();

                // Equal non-null displayed ids make the result NO_RELEVANT, and the first match
                // ends the scan.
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
     * Four messages decoded at class load; apply uses them in the pairs 3 and 0, and 2 and 1.
     */
    private static final String[] errorMessages = {decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars(""))};

    /**
     * A one-character input is XORed with 13 here and then with 69 by decodeString at index 0.
     * Other lengths pass through unchanged.
     */
    private static char[] stringToChars(String s) {
        char[] result = s.toCharArray();
        if (result.length == 1) {
            result[0] ^= 13;
        }
        return result;
    }

    private static String decodeString(char[] array) {
        int len = array.length;
        for(int i = 0; i < len; i++) {
            // The key depends on i % 5 and is 69, 48, 60, 57 or 13. For example, index 12 gives 12
            // % 5 = 2 and key 60.
            switch (i % 5) {
                case 0: {
                    array[i] ^= (char) 69;
                    break;
                }
                case 1: {
                    array[i] ^= (char) 48;
                    break;
                }
                case 2: {
                    array[i] ^= (char) 60;
                    break;
                }
                case 3: {
                    array[i] ^= (char) 57;
                    break;
                }
                default: {
                    array[i] ^= (char) 13;
                }
            }
        }
        // Interned so that equal messages share one String instance.
        return new String(array).intern();

    }
}
