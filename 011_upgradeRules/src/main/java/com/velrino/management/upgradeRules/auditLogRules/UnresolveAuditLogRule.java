/*
 * Replays a recorded unresolve of a rulebase entity during upgrade. It passes the entity id and
 * rulebase id from the audit log to the rulebase service, which the setter must inject before
 * apply is called. Any of the six checked exceptions the service can throw is turned into a
 * CpmGeneralException built from a two-entry message table, which the XOR helpers fill once when
 * the class loads.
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
import com.velrino.objects.rulebase.audit_logs.UnresolveAuditLog;

import java.util.List;
import java.util.Map;

public class UnresolveAuditLogRule implements AuditLogRule<UnresolveAuditLog> {
    private RulebaseCrudSvc rulebaseCrudSvc;
    /**
     * Index 1 is passed as the exception's first argument and index 0 as its second, the reverse
     * of the table order.
     */
    private static final String[] errorMessages = {
            /*0*/ decodeString(toCharBuffer("")),
            /*1*/ decodeString(toCharBuffer("")),
    };

    @Override
    public void apply(UnresolveAuditLog unresolveAuditLog, List<DleObject> list, UpgradeEnvironment upgradeEnvironment) {
        CPUUID rulebaseId = unresolveAuditLog.getRulebaseId();
        CPUUID objId = unresolveAuditLog.getEntityId();

        try {
            // The argument order is entity id first, then rulebase id, even though the log fields
            // are read the other way round.
            rulebaseCrudSvc.unresolve(objId, rulebaseId);
            return;
        } catch (EntityLockException | ObjectNotFoundException | ActionCannotBeExecutedException | ValidationException | RulebaseInvalidOperationException | ObjectDeletionException e) {
            // The caught exception is not chained, so only the two table messages reach the
            // caller.
            throw new CpmGeneralException(errorMessages[1], errorMessages[0]);
        }
    }

    public Class<?> appliesTo() {
        return UnresolveAuditLog.class;
    }

    @Override
    public List<CPUUID> findAuditLogObjects(UnresolveAuditLog unresolveAuditLog) {
        return null;
    }

    @Override
    public AuditLogRule.AuditLogRelevantResult auditLogIsRelevant(UnresolveAuditLog unresolveAuditLog, Map<CPUUID, AbstractConfigChangeAuditLog> auditLogsBetweenVersions) {
        // Every log is reported with the same constant, whatever the map of in-between logs holds.
        return AuditLogRule.AuditLogRelevantResult.RELEVANT_NO_OBJECTS;
    }


    public void setRulebaseCrudSvc(RulebaseCrudSvc rulebaseCrudSvc) {
        this.rulebaseCrudSvc = rulebaseCrudSvc;
    }

    /**
     * Same scheme as the sibling rules but with its own five-entry key: char i is XORed with key[i
     * % 5], so index 5 wraps back to key[0] = 9.
     */
    private static String decodeString(final char[] value) {
        final char xorArray[] = new char[]{9, 107, 97, 103, 53};
        char[] buffer = value;
        for (int i = 0, max; i < (max = buffer.length); i++) {
            buffer[i] ^= xorArray[i % 5];
        }
        return new String(buffer).intern();
    }

    /**
     * Only a one-char input gets the extra XOR with 53 before decodeString runs. Other inputs are
     * returned as a plain char copy.
     */
    private static char[] toCharBuffer(final String value) {
        final char[] buffer = value.toCharArray();
        if (buffer.length == 1) {
            buffer[0] ^= 53;
        }
        return buffer;
    }
}
