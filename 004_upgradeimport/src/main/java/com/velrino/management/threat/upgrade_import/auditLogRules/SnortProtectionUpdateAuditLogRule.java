/*
 * Applies Snort protection update audit logs during upgrade by forwarding their protection ids to
 * SnortProtectionsSvc. auditLogIsRelevant accepts every log of this type with no objects to look
 * up, and apply routes on the log's operation: UPDATE refreshes the Snort aggregators for the
 * listed ids, DELETE_ALL deletes them, and any other operation is rejected. Every failure,
 * including that rejection, is logged and rethrown from apply as CpmGeneralException.
 */
package com.velrino.management.threat.upgrade_import.auditLogRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectDeletionException;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.threat.services.internal.SnortProtectionsSvc;
import com.velrino.management.upgrade.itf.AuditLogRule;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.threat.audit_logs.SnortProtectionUpdateAuditLog;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;

public class SnortProtectionUpdateAuditLogRule implements AuditLogRule<SnortProtectionUpdateAuditLog> {

    private static final String[] messages = {decodeChars(stringToChars("")),
            decodeChars(stringToChars("")),
            decodeChars(stringToChars("")),
            decodeChars(stringToChars(""))};
    /**
     * Injected through the setter and used by applySnortAuditLog for both operations; it must be
     * set before apply runs.
     */
    private SnortProtectionsSvc snortProtectionsSvc;

    public void setSnortProtectionsSvc(SnortProtectionsSvc snortProtectionsSvc) {
        this.snortProtectionsSvc = snortProtectionsSvc;
    }

    @Override
    public void apply(SnortProtectionUpdateAuditLog auditLog, List<DleObject> objects, UpgradeEnvironment environment) {
        // Catching Exception covers the five checked exceptions declared by applySnortAuditLog and
        // the NotImplementedException it throws for unknown operations, so callers see one
        // exception type with the original kept as cause.
        try {
            applySnortAuditLog(auditLog);
        } catch (Exception e) {
            TdLog.error(messages[1], e);
            throw new CpmGeneralException(messages[2], messages[0], e);
        }
    }

    private void applySnortAuditLog(SnortProtectionUpdateAuditLog auditLog) throws ActionCannotBeExecutedException,
            ObjectNotFoundException, ObjectDeletionException, EntityLockException, ValidationException {
        if (auditLog.getOperation().equals(SnortProtectionUpdateAuditLog.SnortRequestOperation.UPDATE)) {
            // The id list is passed straight to the service without filtering or checks for empty
            // or null.
            List<String> protectionsToUpdate = auditLog.getProtectionIds();
            snortProtectionsSvc.updateSnortAggregators(protectionsToUpdate);
        } else if (auditLog.getOperation().equals(SnortProtectionUpdateAuditLog.SnortRequestOperation.DELETE_ALL)) {
            List<String> protectionToDelete = auditLog.getProtectionIds();
            snortProtectionsSvc.deleteSnortAggregators(protectionToDelete);
        } else {
            // messages[3] is a format template filled with the operation, so the error names the
            // value that was not handled; the same text is logged and carried by the exception.
            String errorMessage = String.format(messages[3], auditLog.getOperation());
            TdLog.error(errorMessage);
            throw new NotImplementedException(errorMessage);
        }
    }

    @Override
    public Class<?> appliesTo() {
        return SnortProtectionUpdateAuditLog.class;
    }

    @Override
    public List<CPUUID> findAuditLogObjects(SnortProtectionUpdateAuditLog auditLog) {
        // Returns null; auditLogIsRelevant always answers RELEVANT_NO_OBJECTS for this rule.
        return null;
    }

    @Override
    public AuditLogRelevantResult auditLogIsRelevant(SnortProtectionUpdateAuditLog auditLog,
                                                     Map<CPUUID, AbstractConfigChangeAuditLog> auditLogs) {

        // Every log of this type counts as relevant whatever its operation; unsupported operations
        // surface only later, when apply runs.
        return AuditLogRelevantResult.RELEVANT_NO_OBJECTS;
    }

    /**
     * A single-character string is XORed with 'K' here; other lengths are returned unchanged.
     */
    private static char[] stringToChars(String str) {

        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char)(charArray[0] ^ 'K');
        }
        return charArray;
}
     /**
      * Each position is XORed with 120, 50, 122, 13 or 75 by index modulo 5, so index 6 gives 6 %
      * 5 = 1 and key 50; the result is interned.
      */
     private static String decodeChars(char[] charArray) {

        int len = charArray.length;
        for (int i = 0; i < len; i++) {
            charArray[i] = (char)(charArray[i] ^ (i % 5 == 0 ? 120 : (i % 5 == 1 ? 50 : (i % 5 == 2 ? 122 : (i % 5 == 3 ? 13 : 75)))));
        }

        return new String(charArray).intern();
    }
}
