/*
 * Replays a recorded resolution of a dynamic object during upgrade. apply forwards the dynamic
 * object id, the actual object id and the override flag from the audit log to resolveDynamicObject
 * on the injected LinksManagerSvc. If that call throws one of four checked exception types, apply
 * raises a CpmGeneralException. Its detail text joins a static string, the audit log's own id,
 * another static string and the caught exception. auditLogIsRelevant always answers
 * RELEVANT_NO_OBJECTS, and setLinksManagerSvc must run before apply.
 */
package com.velrino.management.upgradeRules.auditLogRules;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.LinksManagerSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.itf.AuditLogRule;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.audit_logs.ResolveDynamicObjectAuditLog;

import java.util.List;
import java.util.Map;

public class ResolveDynamicObjectAuditLogRule implements AuditLogRule<ResolveDynamicObjectAuditLog> {

    /**
     * Set through setLinksManagerSvc; apply calls it without a null check.
     */
    private LinksManagerSvc linksManagerSvc;

    /**
     * Holds three entries. Entry 0 is the first CpmGeneralException argument, and entries 1 and 2
     * surround the log id in the detail text.
     */
    private static final String[] exceptionMessages = {decode(toChars("")),
            decode(toChars("")), decode(toChars(""))};

    @Override
    public void apply(ResolveDynamicObjectAuditLog auditLog, List<DleObject> dleObjects, UpgradeEnvironment environment) {

        try {
            // isOverrideIfExists is passed through unchanged as the third argument.
            linksManagerSvc.resolveDynamicObject(auditLog.getDynamicObjId(), auditLog.getActualObjId(), auditLog.isOverrideIfExists());
        } catch (ValidationException | ObjectNotFoundException | ActionCannotBeExecutedException | EntityLockException e) {
            // The detail text is built as entry 1, then the audit log's getObjId(), then entry 2,
            // then e.toString(). StringBuilder.append of a null object adds the text "null".
            throw new CpmGeneralException(exceptionMessages[0], new StringBuilder(exceptionMessages[1]).append(auditLog.getObjId()).append(exceptionMessages[2]).append(e).toString());
        }
    }

    @Override
    public Class<?> appliesTo() {
        return ResolveDynamicObjectAuditLog.class;
    }

    @Override
    public List<CPUUID> findAuditLogObjects(ResolveDynamicObjectAuditLog auditLog) {
        // Returns null rather than a list of ids.
        return null;
    }

    @Override
    public AuditLogRelevantResult auditLogIsRelevant(ResolveDynamicObjectAuditLog auditLog, Map<CPUUID, AbstractConfigChangeAuditLog> auditLogsMapId) {
        // Both arguments are ignored, so every log of this type is replayed.
        return AuditLogRelevantResult.RELEVANT_NO_OBJECTS;
    }

    public void setLinksManagerSvc(LinksManagerSvc linksManagerSvc) {
        this.linksManagerSvc = linksManagerSvc;
    }

    // First step of decoding an obfuscated string constant
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            // Only one-character arrays get this extra XOR with 5, which equals decode's key where
            // i % 5 == 4.
            chars[0] ^= 5;
        }
        return chars;
    }

    // XORs each character with a repeating five-value key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Index 2 gives key 73. Index 11 gives 11 % 5 = 1 and key 19.
            switch (i % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 5;
                    break;
            }
            // The cast back to char stores the XOR result in the same slot.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Returns the String pool's instance for this content.
        return new String(chars).intern();
    }
}
