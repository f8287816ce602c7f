/*
 * Replays an attach-shared-section audit log during upgrade by attaching the recorded shared
 * section to the recorded rulebase at the logged position through RulebaseCrudSvc. The entry is
 * reported relevant in every case with no objects to fetch, so findAuditLogObjects returns null
 * and apply reads only the log. setRulebaseCrudSvc must run before apply.
 */
package com.velrino.management.upgradeRules.auditLogRules;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.RulebaseCrudSvc;
import com.velrino.management.coresvc.RulebaseInvalidOperationException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.itf.AuditLogRule;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.rulebase.audit_logs.AttachSharedSectionAuditLog;

import java.util.List;
import java.util.Map;

public class AttachSharedSectionAuditLogRule implements AuditLogRule<AttachSharedSectionAuditLog> {

    private RulebaseCrudSvc rulebaseCrudSvc;


    @Override
    public void apply(AttachSharedSectionAuditLog auditLog, List<DleObject> relevantObjects, UpgradeEnvironment environment) {
        CPUUID sharedSectionId = auditLog.getSharedSectionId();
        CPUUID rulebaseId = auditLog.getRulebaseId();
        // The logged position is passed on unchanged, and no range check is done here.
        int newPosition = auditLog.getNewPosition();


        // The third service argument is always null.
        try {
            // run attachSharedSection API from RulebaseCrudSvc
            rulebaseCrudSvc.attachSharedSection(sharedSectionId, rulebaseId, null, newPosition);
        } catch (RulebaseInvalidOperationException | ObjectNotFoundException | EntityLockException e) {
            // Only the three caught exceptions are wrapped, using messages 1 and 0; the cause is
            // dropped.
            throw new CpmGeneralException(errorMessages[1], errorMessages[0]);
        }
    }

    public Class<?> appliesTo() {
        return AttachSharedSectionAuditLog.class;
    }

    @Override
    public List<CPUUID> findAuditLogObjects(AttachSharedSectionAuditLog auditLog) {
        // Returns null, not an empty list, which fits the RELEVANT_NO_OBJECTS answer below.
        return null;
    }

    @Override
    public AuditLogRelevantResult auditLogIsRelevant(AttachSharedSectionAuditLog auditLog, Map<CPUUID, AbstractConfigChangeAuditLog> auditLogForUpgrade) {
        //We assume this audit log is relevant in all cases
        return AuditLogRelevantResult.RELEVANT_NO_OBJECTS;
    }


    public void setRulebaseCrudSvc(RulebaseCrudSvc rulebaseCrudSvc) {
        this.rulebaseCrudSvc = rulebaseCrudSvc;
    }

    /**
     * Two messages decoded once at class load.
     */
    private static final String[] errorMessages = {decodeString(stringToChars("")),
            decodeString(stringToChars(""))};

    /**
     * A one-character input is XORed with 104 here and then with 94 by decodeString at index 0.
     * Longer inputs are left alone.
     */
    private static char[] stringToChars(String s) {
        char[] result = s.toCharArray();
        if (result.length == 1) {
            result[0] ^= 104;
        }
        return result;
    }

    private static String decodeString(char[] array) {
        int len = array.length;
        for(int i = 0; i < len; i++) {
            // The key is picked by i % 5 from 94, 57, 60, 37 and 104. For example, index 6 gives 6
            // % 5 = 1 and key 57.
            switch (i % 5) {
                case 0: {
                    array[i] ^= (char) 94;
                    break;
                }
                case 1: {
                    array[i] ^= (char) 57;
                    break;
                }
                case 2: {
                    array[i] ^= (char) 60;
                    break;
                }
                case 3: {
                    array[i] ^= (char) 37;
                    break;
                }
                default: {
                    array[i] ^= (char) 104;
                }
            }
        }
        // Interned so equal values share one instance.
        return new String(array).intern();

    }
}
