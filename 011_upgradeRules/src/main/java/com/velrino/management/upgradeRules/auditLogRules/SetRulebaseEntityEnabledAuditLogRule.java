/*
 * Replays a recorded change that enables or disables a rulebase entity during upgrade. It reads
 * the entity id, the rulebase id and the flag from the audit log and hands them to the rulebase
 * service, which must be injected through the setter before apply runs. If that call fails, a
 * CpmGeneralException is raised, built from two messages that the static table fills once at class
 * load.
 */
package com.velrino.management.upgradeRules.auditLogRules;

import com.velrino.infrastructure.types.CPUUID;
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
import com.velrino.objects.rulebase.audit_logs.SetRulebaseEntityEnabledAuditLog;

import java.util.List;
import java.util.Map;

public class SetRulebaseEntityEnabledAuditLogRule implements AuditLogRule<SetRulebaseEntityEnabledAuditLog> {
    private RulebaseCrudSvc rulebaseCrudSvc;

    /**
     * The order here matters: index 0 becomes the exception's first argument and index 1 its
     * second.
     */
    private static final String[] errorMessages = {
            /*0*/ decodeString(toCharBuffer("")),
            /*1*/ decodeString(toCharBuffer(""))
    };

    @Override
    public void apply(SetRulebaseEntityEnabledAuditLog setRulebaseEntityEnabledAuditLog, List<DleObject> list, UpgradeEnvironment upgradeEnvironment) {
        CPUUID objId = setRulebaseEntityEnabledAuditLog.getEntityId();
        CPUUID rulebaseId = setRulebaseEntityEnabledAuditLog.getRulebaseId();
        boolean enable = setRulebaseEntityEnabledAuditLog.isEnabled();

        try {
            // The third argument is passed as null, and the flag from the log sets whether the
            // entity ends up enabled or disabled.
            rulebaseCrudSvc.setEntityEnabled(objId, rulebaseId, null, enable);
            return;
        } catch (ActionCannotBeExecutedException | ObjectNotFoundException | EntityLockException | ValidationException e) {
            // Only the two table messages go into the new exception, so the caught exception is
            // not passed on.
            throw new CpmGeneralException(errorMessages[0], errorMessages[1]);
        }
    }

    public Class<?> appliesTo() {
        return SetRulebaseEntityEnabledAuditLog.class;
    }

    @Override
    public List<CPUUID> findAuditLogObjects(SetRulebaseEntityEnabledAuditLog setRulebaseEntityEnabledAuditLog) {
        return null;
    }

    /**
     * Returns the same constant for every log whatever the map holds, so relevance never depends
     * on the logs between versions.
     */
    @Override
    public AuditLogRule.AuditLogRelevantResult auditLogIsRelevant(SetRulebaseEntityEnabledAuditLog setRulebaseEntityEnabledAuditLog, Map<CPUUID, AbstractConfigChangeAuditLog> auditLogsBetweenVersions) {
        return AuditLogRule.AuditLogRelevantResult.RELEVANT_NO_OBJECTS;
    }


    public void setRulebaseCrudSvc(RulebaseCrudSvc rulebaseCrudSvc) {
        this.rulebaseCrudSvc = rulebaseCrudSvc;
    }

    /**
     * XORs each char with a key that repeats every five entries, so index 7 uses key[2] = 73. The
     * passed array is changed in place and the result is interned.
     */
    private static String decodeString(final char[] value) {
        final char xorArray[] = new char[]{97, 63, 73, 79, 16};
        char[] buffer = value;
        for (int i = 0, max; i < (max = buffer.length); i++) {
            buffer[i] ^= xorArray[i % 5];
        }
        return new String(buffer).intern();
    }

    /**
     * A one-char input is XORed with 16 here before decodeString applies its own key. Longer
     * inputs come back as their chars unchanged.
     */
    private static char[] toCharBuffer(final String value) {
        final char[] buffer = value.toCharArray();
        if (buffer.length == 1) {
            buffer[0] ^= 16;
        }
        return buffer;
    }
}
