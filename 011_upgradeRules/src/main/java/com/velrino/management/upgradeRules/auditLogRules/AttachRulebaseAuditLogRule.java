/*
 * Replays an attach-rulebase audit log during upgrade by calling
 * RulebaseCrudSvc.attachChildRulebase with the ids recorded in the log. auditLogIsRelevant reports
 * RELEVANT_NO_OBJECTS and findAuditLogObjects returns null. apply therefore works only from the
 * log's own fields and ignores relevantObjects and environment. Both collaborators arrive through
 * setters and must be set before the methods that use them run: rulebaseCrudSvc for apply and
 * auditLogRulesUtils for auditLogIsRelevant.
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
import com.velrino.objects.rulebase.audit_logs.AttachRulebaseAuditLog;

import java.util.List;
import java.util.Map;

public class AttachRulebaseAuditLogRule implements AuditLogRule<AttachRulebaseAuditLog> {

    private RulebaseCrudSvc rulebaseCrudSvc;
    private AuditLogRulesUtils auditLogRulesUtils;


    @Override
    public void apply(AttachRulebaseAuditLog auditLog, List<DleObject> relevantObjects, UpgradeEnvironment environment) {
        // The log's field name is passed to the service as the rulebase class argument.
        String rbClass = auditLog.getFieldName();
        CPUUID rulebaseId = auditLog.getRulebaseId();
        CPUUID parentRuleId = auditLog.getParentRuleId();
        CPUUID childId = auditLog.getChildRulebaseId();

        // The fourth service argument is always null. The other four come straight from the log,
        // so a null id in the log is passed on as is.
        try {
            // run attachChildRulebase API from RulebaseCrudSvc
            rulebaseCrudSvc.attachChildRulebase(rbClass, rulebaseId, parentRuleId, null, childId);
        } catch (ObjectNotFoundException | RulebaseInvalidOperationException | ActionCannotBeExecutedException |
                 EntityLockException | ValidationException e) {
            // Any of the five caught checked exceptions is replaced by a CpmGeneralException with
            // messages 1 and 0; the cause is not attached.
            throw new CpmGeneralException(errorMessages[1], errorMessages[0]);
        }
    }

    public Class<?> appliesTo() {
        return AttachRulebaseAuditLog.class;
    }

    @Override
    public List<CPUUID> findAuditLogObjects(AttachRulebaseAuditLog auditLog) {
        // Returns null rather than an empty list, which fits the RELEVANT_NO_OBJECTS answer given
        // by auditLogIsRelevant.
        return null;
    }

    @Override
    public AuditLogRelevantResult auditLogIsRelevant(AttachRulebaseAuditLog auditLog, Map<CPUUID, AbstractConfigChangeAuditLog> auditLogForUpgrade) {
        CPUUID parentAuditLogId = auditLog.getParentAuditLogId();
        // auditLogRulesUtils is dereferenced here, so setAuditLogRulesUtils must have been called
        // or this line throws NullPointerException.
        CPUUID assigmentAuditLogId = auditLogRulesUtils.getAssignmentAuditLogId(auditLogForUpgrade.values());

        // The same answer is returned for every input.
        return AuditLogRelevantResult.RELEVANT_NO_OBJECTS;
    }

    public void setRulebaseCrudSvc(RulebaseCrudSvc rulebaseCrudSvc) {
        this.rulebaseCrudSvc = rulebaseCrudSvc;
    }

    public void setAuditLogRulesUtils(AuditLogRulesUtils auditLogRulesUtils) {
        this.auditLogRulesUtils = auditLogRulesUtils;
    }

    /**
     * Two messages decoded at class load, read by apply as indexes 1 and 0.
     */
    private static final String[] errorMessages = {decodeString(stringToChars("")),
            decodeString(stringToChars(""))};

    /**
     * A single character is XORed with 93 here and then with 86 by decodeString at index 0. Other
     * lengths pass unchanged, and the literal itself is never modified.
     */
    private static char[] stringToChars(String s) {
        char[] result = s.toCharArray();
        if (result.length == 1) {
            result[0] ^= 93;
        }
        return result;
    }

    private static String decodeString(char[] array) {
        int len = array.length;
        for(int i = 0; i < len; i++) {
            // Keys repeat every five positions: 86, 25, 65, 3, then 93 for remainder 4. For
            // example, index 9 gives 9 % 5 = 4 and key 93.
            switch (i % 5) {
                case 0: {
                    array[i] ^= (char) 86;
                    break;
                }
                case 1: {
                    array[i] ^= (char) 25;
                    break;
                }
                case 2: {
                    array[i] ^= (char) 65;
                    break;
                }
                case 3: {
                    array[i] ^= (char) 3;
                    break;
                }
                default: {
                    array[i] ^= (char) 93;
                }
            }
        }
        // Interned so that equal results share one instance.
        return new String(array).intern();

    }
}
