/*
 * Replays a multi-object deletion audit log during upgrade by deleting each listed target id
 * through ObjectCrudSvc. auditLogIsRelevant reports NO_RELEVANT for every log, whatever the map it
 * receives. The service must be set through setObjectCrudSvc before apply runs.
 */
package com.velrino.management.upgradeRules.auditLogRules;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectDeletionException;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.itf.AuditLogRule;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.audit_logs.DeleteObjectsAuditLog;

import java.util.List;
import java.util.Map;

public class DeleteObjectsAuditLogRule implements AuditLogRule<DeleteObjectsAuditLog> {

    private ObjectCrudSvc objectCrudSvc;
    /**
     * Message pair for a deletion failure in apply, passed as index 1 and then index 0.
     */
    private static final String[] messages = new String[]{
        unmask(toMaskedChars("")),
        unmask(toMaskedChars(""))
    };

    @Override
    public void apply(DeleteObjectsAuditLog log, List<DleObject> serverObjects, UpgradeEnvironment env) {
        // Ids are deleted in list order. The first failure throws, so ids later in the list are
        // never passed to delete, while ids before it already were.
        for (CPUUID objId : log.getTargetObjIds()) {
            try {
                objectCrudSvc.delete(objId);
            } catch (ObjectNotFoundException | ObjectDeletionException | ValidationException | EntityLockException | ActionCannotBeExecutedException exc) {
                // All five checked exceptions map to one CpmGeneralException built from the two
                // messages, and the original exception is not passed on.
                throw new CpmGeneralException(messages[1], messages[0]);
            }
        }
    }

    public Class<?> appliesTo() {
        return DeleteObjectsAuditLog.class;
    }

    @Override
    public List<CPUUID> findAuditLogObjects(DeleteObjectsAuditLog auditLog) {
        // Returns null instead of an object list.
        return null;
    }

    @Override
    public AuditLogRule.AuditLogRelevantResult auditLogIsRelevant(DeleteObjectsAuditLog auditLog, Map<CPUUID, AbstractConfigChangeAuditLog> mdsAuditLogs) {
        // Returns NO_RELEVANT without looking at the log or at mdsAuditLogs.
        return AuditLogRule.AuditLogRelevantResult.NO_RELEVANT;
    }

    /**
     * Injected dependency; apply dereferences it, so it must be set first.
     */
    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    private static char[] toMaskedChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x43;
        }
        return chars;
    }

    // Undoes the per-position XOR masking of the string constants.
    private static String unmask(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
