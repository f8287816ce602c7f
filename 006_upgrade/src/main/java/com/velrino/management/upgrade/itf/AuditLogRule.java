package com.velrino.management.upgrade.itf;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.util.List;
import java.util.Map;

/**
 * Replays one kind of audit log (a change made on the source server after its export) on the
 * imported database.
 *
 * @param <T> the audit log class this rule handles
 */
public interface AuditLogRule<T> {

    /**
     * Whether an audit log must be replayed, and whether it needs the objects it touched.
     */
    enum AuditLogRelevantResult {
        NO_RELEVANT,
        RELEVANT_NO_OBJECTS,
        RELEVANT_WITH_OBJECTS
    }

    /**
     * The audit log class this rule handles.
     */
    Class<?> appliesTo();

    /**
     * @param auditLog  the audit log to judge
     * @param auditLogs all audit logs of the revision, by id
     */
    AuditLogRelevantResult auditLogIsRelevant(T auditLog, Map<CPUUID, AbstractConfigChangeAuditLog> auditLogs);

    /**
     * The ids of the objects the audit log needs when it is replayed.
     */
    List<CPUUID> findAuditLogObjects(T auditLog);

    /**
     * Replays the audit log with the imported objects it needs.
     */
    void apply(T auditLog, List<DleObject> objects, UpgradeEnvironment environment);
}
