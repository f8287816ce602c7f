/*
 * Replays the unresolving of a dynamic object during upgrade through the links manager service,
 * using the dynamic-object id stored in the audit log. The service must be set through the setter
 * before apply runs. On failure it builds a CpmGeneralException whose detail text joins table
 * messages with the log's object id and the caught exception's text. The three-entry message table
 * is filled once at class load by the XOR helpers at the end.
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
import com.velrino.objects.audit_logs.UnresolveDynamicObjectAuditLog;

import java.util.List;
import java.util.Map;

public class UnresolveDynamicObjectAuditLogRule implements AuditLogRule<UnresolveDynamicObjectAuditLog> {
    private LinksManagerSvc linksManagerSvc;

    // consts
    private static final String[] errorMessages = {
            /*0*/ decodeString(toCharBuffer("")),
            /*1*/ decodeString(toCharBuffer("")),
            /*2*/ decodeString(toCharBuffer(""))
    };


    @Override
    public void apply(UnresolveDynamicObjectAuditLog unresolveDynamicObjectAuditLog, List<DleObject> list, UpgradeEnvironment upgradeEnvironment) {

        try {
            // The service is called with getDynamicObjId, while the failure message below uses
            // getObjId.
            linksManagerSvc.unresolveDynamicObject(unresolveDynamicObjectAuditLog.getDynamicObjId());
            return;
        } catch (ValidationException | ObjectNotFoundException | ActionCannotBeExecutedException | EntityLockException e) {
            // The detail text is assembled as message 0, then the log's object id, then message 2,
            // then e.toString(), and message 1 is the first constructor argument.
            throw new CpmGeneralException(errorMessages[1], new StringBuilder(errorMessages[0]).append(unresolveDynamicObjectAuditLog.getObjId()).append(errorMessages[2]).append(e).toString());
        }
    }

    public Class<?> appliesTo() {
        return UnresolveDynamicObjectAuditLog.class;
    }

    @Override
    public List<CPUUID> findAuditLogObjects(UnresolveDynamicObjectAuditLog unresolveAuditLog) {
        return null;
    }

    @Override
    public AuditLogRule.AuditLogRelevantResult auditLogIsRelevant(UnresolveDynamicObjectAuditLog unresolveAuditLog, Map<CPUUID, AbstractConfigChangeAuditLog> auditLogsBetweenVersions) {
        // Returns the same constant for every log, so the map of logs between versions is never
        // read.
        return AuditLogRule.AuditLogRelevantResult.RELEVANT_NO_OBJECTS;
    }

    /**
     * Must be called before apply, since apply dereferences the field directly.
     */
    public void setLinksManagerSvc(LinksManagerSvc linksManagerSvc) {
        this.linksManagerSvc = linksManagerSvc;
    }


    /**
     * XORs char i with key[i % 5] in place, so index 6 uses key[1] = 94, then interns the string.
     */
    private static String decodeString(final char[] value) {
        final char xorArray[] = new char[]{46, 94, 57, 97, 20};
        char[] buffer = value;
        for (int i = 0, max; i < (max = buffer.length); i++) {
            buffer[i] ^= xorArray[i % 5];
        }
        return new String(buffer).intern();
    }

    /**
     * A single-char input is first XORed with 20 here, so it goes through two XOR steps once
     * decodeString runs.
     */
    private static char[] toCharBuffer(final String value) {
        final char[] buffer = value.toCharArray();
        if (buffer.length == 1) {
            buffer[0] ^= 20;
        }
        return buffer;
    }
}
