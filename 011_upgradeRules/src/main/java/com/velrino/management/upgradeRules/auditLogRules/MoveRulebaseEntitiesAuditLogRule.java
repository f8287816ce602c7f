/*
 * Replays a recorded move of rulebase entities during upgrade. apply collects the source owner,
 * the entity ids, the destination owner, the destination parent and the position from the audit
 * log, then hands them to moveEntities on the injected RulebaseCrudSvc. Five checked exception
 * types from that call become one CpmGeneralException built from two static strings.
 * auditLogIsRelevant always answers RELEVANT_NO_OBJECTS, and findAuditLogObjects returns null.
 * setRulebaseCrudSvc must be called before apply.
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
import com.velrino.objects.rulebase.audit_logs.MoveRulebaseEntitiesAuditLog;

import java.util.List;
import java.util.Map;

public class MoveRulebaseEntitiesAuditLogRule implements AuditLogRule<MoveRulebaseEntitiesAuditLog> {

    /**
     * Has no default value; it must be injected before apply runs.
     */
    private RulebaseCrudSvc rulebaseCrudSvc;

    /**
     * Built at class initialisation. apply reads entry 1 before entry 0.
     */
    private static final String[] exceptionMessages = {decode(toChars("")),
            decode(toChars(""))};

    @Override
    public void apply(MoveRulebaseEntitiesAuditLog auditLog, List<DleObject> dleObjects, UpgradeEnvironment environment) {

        CPUUID sourceOwnerId = auditLog.getSourceOwnerId();
        // The chain dereferences getEntityIds(), so the log must carry an id container.
        // getCpuuidList unwraps that container into the plain List<CPUUID> that moveEntities
        // receives.
        List<CPUUID> entityIds = auditLog.getEntityIds().getCpuuidList();
        CPUUID newOwnerId = auditLog.getDestinationOwnerId();
        // The destination parent is forwarded as the nextTo argument.
        CPUUID nextToId = auditLog.getDestinationParentId();
        int position = auditLog.getDestinationPosition();

        try {
            // The argument order is source owner, entity ids, new owner, null, null, nextTo,
            // position. The fourth and fifth parameters always receive null.
            rulebaseCrudSvc.moveEntities(sourceOwnerId, entityIds, newOwnerId, null, null, nextToId, position);
        } catch (ValidationException | ObjectNotFoundException | RulebaseInvalidOperationException | EntityLockException | ActionCannotBeExecutedException e) {
            // Entry 1 is the first constructor argument and entry 0 the second. The caught
            // exception itself is not attached.
            throw new CpmGeneralException(exceptionMessages[1], exceptionMessages[0]);
        }
    }

    @Override
    public Class<?> appliesTo() {
        return MoveRulebaseEntitiesAuditLog.class;
    }

    @Override
    public List<CPUUID> findAuditLogObjects(MoveRulebaseEntitiesAuditLog auditLog) {
        // Returns null rather than a list of ids.
        return null;
    }

    @Override
    public AuditLogRelevantResult auditLogIsRelevant(MoveRulebaseEntitiesAuditLog auditLog, Map<CPUUID, AbstractConfigChangeAuditLog> auditLogsMapId) {
        // Neither argument is read; the answer is always RELEVANT_NO_OBJECTS.
        return AuditLogRelevantResult.RELEVANT_NO_OBJECTS;
    }

    public void setRulebaseCrudSvc(RulebaseCrudSvc rulebaseCrudSvc) {
        this.rulebaseCrudSvc = rulebaseCrudSvc;
    }

    // First step of decoding an obfuscated string constant
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            // Only a one-character array gets the extra XOR with 0x42, which is 66, matching
            // decode's key where i % 5 == 4.
            chars[0] ^= 0x42;
        }
        return chars;
    }

    // XORs each character with a repeating five-value key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Index 12 gives 12 % 5 = 2 and key 31. Index 4 falls to the default key, 66.
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 20;
                    break;
                default:
                    key = 66;
                    break;
            }
            // XOR with the same key twice returns the input, so this step undoes itself.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Returns the copy held in the String pool.
        return new String(chars).intern();
    }
}
