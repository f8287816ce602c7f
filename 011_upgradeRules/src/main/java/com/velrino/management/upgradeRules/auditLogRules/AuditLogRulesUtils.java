/*
 * Helpers shared by the audit-log rules. isPredecessor rebuilds a child-to-parent map from the
 * pending audit logs on each call and walks it upward to test ancestry. getAssignmentAuditLogId
 * finds the first global-domain assign, reassign or remove log in a collection. The class keeps no
 * state apart from one decoded log message.
 */
package com.velrino.management.upgradeRules.auditLogRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;
import com.velrino.objects.audit_logs.AssignGlobalDomainAuditLog;
import com.velrino.objects.audit_logs.ReassignGlobalDomainAuditLog;
import com.velrino.objects.audit_logs.RemoveGlobalDomainAuditLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class AuditLogRulesUtils {

    public boolean isPredecessor(CPUUID predecessorId, CPUUID id, Map<CPUUID, AbstractConfigChangeAuditLog> auditLogForUpgrade) {
        // A null id is never a predecessor, and an id counts as its own predecessor.
        if (id == null || predecessorId == null)
            return false;
        if (predecessorId.equals(id))
            return true;
        HashMap<CPUUID, CPUUID> auditLogChildAndParent = new HashMap();
        for (AbstractConfigChangeAuditLog auditLog : auditLogForUpgrade.values()) {
            CPUUID parent = auditLog.getParentAuditLogId();
            // Logs without a parent id are not added as keys, so they can appear only as values. A
            // later log with the same objId replaces the earlier pair.
            if (parent == null)
                continue;
            // Logs an error when this log's id is already recorded as the parent of a log seen
            // earlier, but still records the pair.
            if (auditLogChildAndParent.containsValue(auditLog.getObjId()))
                TdLog.error(errorMessage);
            auditLogChildAndParent.put(auditLog.getObjId(), parent);
        }
        // The predecessor must be somebody's parent and id must have a parent; otherwise no chain
        // can link them.
        if (!auditLogChildAndParent.values().contains(predecessorId))
            return false;

        if (!auditLogChildAndParent.containsKey(id)){
            return false;
        }

        // walk up the parent chain until the predecessor or the root is reached
        CPUUID current = id;
        // Example: with pairs C to B and B to A, predecessor A and id C, the walk steps C, B, A
        // and returns true. If A is not on the chain, the walk stops at the top and returns false.
        while (!current.equals(predecessorId) && (auditLogChildAndParent.get(current)) != null) {
            current = auditLogChildAndParent.get(current);
        }
        return current.equals(predecessorId);
    }

    public CPUUID getAssignmentAuditLogId(Collection<AbstractConfigChangeAuditLog> auditLogs) {
        for (AbstractConfigChangeAuditLog auditLog: auditLogs) {
            // Returns the objId of the first match in the collection's iteration order, or null
            // when there is none.
            if (auditLog instanceof AssignGlobalDomainAuditLog ||
                    auditLog instanceof ReassignGlobalDomainAuditLog ||
                    auditLog instanceof RemoveGlobalDomainAuditLog)
                return auditLog.getObjId();
        }
        return null;
    }

    /**
     * Decoded once at class load and used by isPredecessor's error log.
     */
    private static final String errorMessage = decodeString(stringToChars(""));

    /**
     * A single character is XORed with 119 here and then with 17 at index 0 of decodeString.
     */
    private static char[] stringToChars(String s) {
        char[] result = s.toCharArray();
        if (result.length == 1) {
            result[0] ^= 119;
        }
        return result;
    }

    private static String decodeString(char[] array) {
        int len = array.length;
        for(int i = 0; i < len; i++) {
            // Keys cycle with i % 5 through 17, 92, 124, 106 and 119. For example, index 8 gives 8
            // % 5 = 3 and key 106.
            switch (i % 5) {
                case 0: {
                    array[i] ^= (char) 17;
                    break;
                }
                case 1: {
                    array[i] ^= (char) 92;
                    break;
                }
                case 2: {
                    array[i] ^= (char) 124;
                    break;
                }
                case 3: {
                    array[i] ^= (char) 106;
                    break;
                }
                default: {
                    array[i] ^= (char) 119;
                }
            }
        }
        // Interned so that equal strings share one instance.
        return new String(array).intern();

    }
}
