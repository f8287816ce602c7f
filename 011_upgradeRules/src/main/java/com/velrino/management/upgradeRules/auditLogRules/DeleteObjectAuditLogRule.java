/*
 * Replays a single-object deletion recorded in an audit log during upgrade, and decides which such
 * logs to replay. apply removes a partially upgraded copy through PartiallyUpgradedUtils when one
 * exists for the target id and class. Otherwise it deletes the object through ObjectCrudSvc and
 * turns any deletion failure into CpmGeneralException. auditLogIsRelevant runs a chain of filters
 * over the log and the map of other audit logs, returning NO_RELEVANT at the first match and
 * RELEVANT_NO_OBJECTS when none match. Both services come from setters and must be set before
 * apply runs.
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
import com.velrino.management.dlecommon.ngm_api.MirrorObject;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.itf.AuditLogRule;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgradeRules.PartiallyUpgradedUtils;
import com.velrino.objects.LockAdminInfo;
import com.velrino.objects.audit_logs.CreateObjectAuditLog;
import com.velrino.objects.audit_logs.DeleteObjectAuditLog;
import com.velrino.objects.classes.dummy.CpmiGatewayCkp;
import com.velrino.objects.rulebase.audit_logs.DeleteRulebaseEntityAuditLog;

import java.util.List;
import java.util.Map;

public class DeleteObjectAuditLogRule implements AuditLogRule<DeleteObjectAuditLog> {

    /**
     * Set through setObjectCrudSvc and used only when no partially upgraded copy of the target
     * exists.
     */
    private ObjectCrudSvc objectCrudSvc;
    private PartiallyUpgradedUtils partiallyUpgradedUtils;
    /**
     * Texts passed to CpmGeneralException: indices 3 and 4 are used by apply, index 0 by the
     * application-name filter, and indices 1 and 2 by the class-lookup failure. The array is built
     * once, when the class loads.
     */
    private static final String[] messages = new String[]{
        unmask(toMaskedChars("")),
        unmask(toMaskedChars("")),
        unmask(toMaskedChars("")),
        unmask(toMaskedChars("")),
        unmask(toMaskedChars(""))
    };

    @Override
    public void apply(DeleteObjectAuditLog log, List<DleObject> serverObjects, UpgradeEnvironment env) {
        // Both the check and the delete key on the target id together with the displayed class
        // name, so an entry stored under another class name does not match here.
        if(partiallyUpgradedUtils.checkIfPartiallyUpgradedObjectExist(log.getTargetObjId(),log.getDisplayedObjClassName())) {
            partiallyUpgradedUtils.deletePartiallyUpgradedObject(log.getTargetObjId(),log.getDisplayedObjClassName());
        }
        else{
            try {
                // Each of the five checked exceptions is rethrown as the same CpmGeneralException,
                // and the original exception is not passed on.
                objectCrudSvc.delete(log.getTargetObjId());
            } catch (ObjectDeletionException | ValidationException | EntityLockException | ActionCannotBeExecutedException | ObjectNotFoundException exc) {
                throw new CpmGeneralException(messages[3], messages[4]);
            }
        }
    }

    public Class<?> appliesTo() {
        return DeleteObjectAuditLog.class;
    }

    /**
     * Returns null instead of a list; auditLogIsRelevant only ever answers RELEVANT_NO_OBJECTS or
     * NO_RELEVANT.
     */
    @Override
    public List<CPUUID> findAuditLogObjects(DeleteObjectAuditLog auditLog) {
        return null;
    }

    @Override
    public AuditLogRule.AuditLogRelevantResult auditLogIsRelevant(DeleteObjectAuditLog auditLog, Map<CPUUID, AbstractConfigChangeAuditLog> mdsAuditLogs) {
        // A delete is dropped when the map also holds a CreateObjectAuditLog for the same target
        // id. For example, a create of X and a delete of X in mdsAuditLogs make this return
        // NO_RELEVANT. The scan is linear over every map value.
        for (AbstractConfigChangeAuditLog abstractConfigChangeAuditLog: mdsAuditLogs.values()) {
            if (abstractConfigChangeAuditLog instanceof CreateObjectAuditLog) {
                CPUUID objectId = ((CreateObjectAuditLog)abstractConfigChangeAuditLog).getTargetObjId();
                CPUUID targetObjId = auditLog.getTargetObjId();
                if (objectId != null && objectId.equals(targetObjId)) {
                    return AuditLogRule.AuditLogRelevantResult.NO_RELEVANT;
                }
            }
        }
        // Logs whose application name equals messages[0] are dropped; a null name passes this
        // filter.
        if (auditLog.getApplicationName() != null && auditLog.getApplicationName().equals(messages[0])) {
            return AuditLogRule.AuditLogRelevantResult.NO_RELEVANT;
        }

        try {
            // The displayed class name is loaded by reflection, so it must be a fully qualified
            // name visible to this class's loader. A delete of any MirrorObject subtype is
            // dropped.
            if (MirrorObject.class.isAssignableFrom(Class.forName(auditLog.getDisplayedObjClassName()))) {
                return AuditLogRule.AuditLogRelevantResult.NO_RELEVANT;
            }
        }
        catch (ClassNotFoundException ex) {
            // An unknown class name aborts the whole relevance check instead of letting the log
            // count as relevant.
            throw new CpmGeneralException(messages[2], messages[1] , auditLog.getDisplayedObjClassName(), ex);
        }
        // CpmiGatewayCkp deletes are dropped only in the system domain; the same class in any
        // other domain passes on.
        if (ObjectsConstants.Domains.SYSTEM_DOMAIN.equals(auditLog.getDomainId()) && CpmiGatewayCkp.class.getCanonicalName().equals(auditLog.getDisplayedObjClassName())) {
            return AuditLogRule.AuditLogRelevantResult.NO_RELEVANT;
        }
        // LockAdminInfo deletes are dropped in every domain. Both class checks compare canonical
        // names by exact string equality.
        if (LockAdminInfo.class.getCanonicalName().equals(auditLog.getDisplayedObjClassName())) {
            return AuditLogRule.AuditLogRelevantResult.NO_RELEVANT;
        }
        
        // A log with no parent that has passed every filter above is relevant.
        if(auditLog.getParentAuditLogId() == null) {
        	return AuditLogRule.AuditLogRelevantResult.RELEVANT_NO_OBJECTS;
        }
        // The parent is looked up in mdsAuditLogs and its exact runtime class is compared, so a
        // subclass of DeleteRulebaseEntityAuditLog does not match. The lookup expects the parent
        // id to be a key in the map.
        if(mdsAuditLogs.get(auditLog.getParentAuditLogId()).getClass().equals(DeleteRulebaseEntityAuditLog.class)) {
     	   return AuditLogRule.AuditLogRelevantResult.NO_RELEVANT;
        }
        
        return AuditLogRule.AuditLogRelevantResult.RELEVANT_NO_OBJECTS;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setPartiallyUpgradedUtils(PartiallyUpgradedUtils partiallyUpgradedUtils) {
        this.partiallyUpgradedUtils = partiallyUpgradedUtils;
    }

    /**
     * Used only while building messages when the class loads.
     */
    private static char[] toMaskedChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 3;
        }
        return chars;
    }

    // Undoes the per-position XOR masking of the string constants.
    private static String unmask(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
