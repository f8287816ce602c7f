/*
 * Replays a recorded detach of a shared section from a rulebase during upgrade. apply reads the
 * shared section id and the rulebase id from the audit log and calls
 * detachSharedSectionFromRulebase on the injected RulebaseCrudSvc. It turns four checked exception
 * types into one CpmGeneralException made from two static strings. auditLogIsRelevant ignores both
 * of its arguments and always reports RELEVANT_NO_OBJECTS. setRulebaseCrudSvc has to run before
 * apply.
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
import com.velrino.objects.rulebase.audit_logs.DetachSharedSectionAuditLog;

import java.util.List;
import java.util.Map;

public class DetachSharedSectionAuditLogRule implements AuditLogRule<DetachSharedSectionAuditLog> {

    /**
     * Set only through setRulebaseCrudSvc; apply dereferences it without a check.
     */
    private RulebaseCrudSvc rulebaseCrudSvc;

    /**
     * Two messages computed at class initialisation. apply passes index 0 and then index 1.
     */
    private static final String[] exceptionMessages = {decode(toChars("")),
            decode(toChars(""))};

    @Override
    public void apply(DetachSharedSectionAuditLog auditLog, List<DleObject> dleObjects, UpgradeEnvironment environment) {
        CPUUID sharedSectionId = auditLog.getSharedSectionId();
        CPUUID rulebaseId = auditLog.getRulebaseId();

        try {
            // The rulebase id goes first and the shared section id last, with null between them,
            // which is the reverse of the order in which they are read above.
            rulebaseCrudSvc.detachSharedSectionFromRulebase(rulebaseId, null, sharedSectionId);
        } catch (ObjectNotFoundException | EntityLockException | ValidationException | ActionCannotBeExecutedException e) {
            throw new CpmGeneralException(exceptionMessages[0], exceptionMessages[1]);
        }
    }

    @Override
    public Class<?> appliesTo() {
        return DetachSharedSectionAuditLog.class;
    }

    @Override
    public List<CPUUID> findAuditLogObjects(DetachSharedSectionAuditLog auditLog) {
        // Returns null rather than a list of ids.
        return null;
    }

    @Override
    public AuditLogRelevantResult auditLogIsRelevant(DetachSharedSectionAuditLog auditLog, Map<CPUUID, AbstractConfigChangeAuditLog> auditLogsMapId) {
        // Every log of this type is replayed, whatever its parent or the map contents.
        return AuditLogRelevantResult.RELEVANT_NO_OBJECTS;
    }

    public void setRulebaseCrudSvc(RulebaseCrudSvc rulebaseCrudSvc) {
        this.rulebaseCrudSvc = rulebaseCrudSvc;
    }

    // First step of decoding an obfuscated string constant
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            // Only a single-character array is XORed with 0x2e, which is 46, the same as decode's
            // key where i % 5 == 4.
            chars[0] ^= 0x2e;
        }
        return chars;
    }

    // XORs each character with a repeating five-value key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is picked by index modulo 5. Index 6 gives 6 % 5 = 1 and therefore key 40.
            switch (i % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 46;
                    break;
            }
            // The array returned by toChars is changed in place, so no copy is made here.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Returns the interned instance for this content.
        return new String(chars).intern();
    }
}
