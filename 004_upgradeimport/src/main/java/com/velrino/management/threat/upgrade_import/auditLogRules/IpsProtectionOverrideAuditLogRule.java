/*
 * Handles protection-override audit logs during upgrade: auditLogIsRelevant accepts only the
 * removal-type operations, and apply turns every override request in such a log into the overrides
 * it removed, then hands the combined list to the IPS upgrade diff service. Extraction goes
 * through ProtectionOverrideRequestExtractorSvc one request at a time, and any failure there is
 * logged and rethrown as CpmGeneralException before the diff service is reached. Both services
 * arrive through setters and must be set before apply runs.
 */
package com.velrino.management.threat.upgrade_import.auditLogRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.threat.services.internal.ProtectionOverrideRequestExtractorSvc;
import com.velrino.management.threat.upgrade_import.IpsNewUpgradeDiffSvc;
import com.velrino.management.upgrade.itf.AuditLogRule;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.ips.ProtectionOverrideRequest;
import com.velrino.objects.ips.ThreatIpsProtectionOverride;
import com.velrino.objects.threat.audit_logs.ProtectionOverrideAuditLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IpsProtectionOverrideAuditLogRule implements AuditLogRule<ProtectionOverrideAuditLog> {

    /**
     * Log and error texts read by index: 1, 2 and 3 in apply, 0 in getOverridesFromAuditLog.
     */
    private static final String[] messages = {decodeChars(stringToChars("")),
            decodeChars(stringToChars("")),
            decodeChars(stringToChars("")),
            decodeChars(stringToChars(""))};
    private ProtectionOverrideRequestExtractorSvc overrideRequestExtractorSvc;
    private IpsNewUpgradeDiffSvc ipsNewUpgradeDiffSvc;

    public void setIpsNewUpgradeDiffSvc(IpsNewUpgradeDiffSvc ipsNewUpgradeDiffSvc) {
        this.ipsNewUpgradeDiffSvc = ipsNewUpgradeDiffSvc;
    }

    public void setProtectionOverrideRequestExtractorSvc(ProtectionOverrideRequestExtractorSvc overrideRequestExtractorSvc) {
        this.overrideRequestExtractorSvc = overrideRequestExtractorSvc;
    }

    @Override
    public void apply(ProtectionOverrideAuditLog auditLog, List<DleObject> objects, UpgradeEnvironment environment) {
        TdLog.info(messages[1], environment.getCurrWorkSession());
        List<ThreatIpsProtectionOverride> deletedOverrides = new ArrayList<ThreatIpsProtectionOverride>();

        // Catching Exception wraps both the checked ActionCannotBeExecutedException and runtime
        // failures in CpmGeneralException, keeping the original as its cause.
        try {
            deletedOverrides = getOverridesFromAuditLog(auditLog);
        } catch (Exception e) {
            TdLog.error(messages[2], e);
            throw new CpmGeneralException(messages[3], null, e);
        }
        // Reached only after extraction succeeded; an audit log with no requests passes an empty
        // list.
        ipsNewUpgradeDiffSvc.addDeletedOverrides(deletedOverrides, environment);
    }

    @Override
    public Class<?> appliesTo() {
        return ProtectionOverrideAuditLog.class;
    }

    private List<ThreatIpsProtectionOverride> getOverridesFromAuditLog(ProtectionOverrideAuditLog auditLog) throws ActionCannotBeExecutedException {
        List<ThreatIpsProtectionOverride> allDeletedOverrides = new ArrayList<>();
        // The double cast through the raw Set gives the getter's result a typed view without a
        // compile-time check, so an element of another type would fail with ClassCastException
        // inside the loop.
        for (ProtectionOverrideRequest request : (Set<ProtectionOverrideRequest>) (Set) auditLog.getOverrideRequests()) {
            List<ThreatIpsProtectionOverride> deletedOverrides = this.overrideRequestExtractorSvc.extractProtectionOverridesFromRequest(request);
            allDeletedOverrides.addAll(deletedOverrides);
        }
        // Logs the audit log id with the total number of overrides gathered across all requests,
        // which is zero for an empty request set.
        TdLog.info(messages[0], auditLog.getObjId(), allDeletedOverrides.size());
        return allDeletedOverrides;
    }


    @Override
    public List<CPUUID> findAuditLogObjects(ProtectionOverrideAuditLog auditLog) {
        // Returns null; auditLogIsRelevant answers only RELEVANT_NO_OBJECTS or NO_RELEVANT for
        // this rule.
        return null;
    }

    @Override
    public AuditLogRelevantResult auditLogIsRelevant(ProtectionOverrideAuditLog auditLog,
                                                     Map<CPUUID, AbstractConfigChangeAuditLog> auditLogs) {

        // Only REMOVE, CLEAR_STAGING and REMOVE_BY_QUERY_FILTER make the log relevant, which
        // matches apply passing its overrides on as deleted; every other operation returns
        // NO_RELEVANT. A null operation would throw NullPointerException at the first equals.
        if (auditLog.getOperation().equals(ProtectionOverrideAuditLog.OverrideRequestOperation.REMOVE) ||
                auditLog.getOperation().equals(ProtectionOverrideAuditLog.OverrideRequestOperation.CLEAR_STAGING) ||
                auditLog.getOperation().equals(ProtectionOverrideAuditLog.OverrideRequestOperation.REMOVE_BY_QUERY_FILTER)) {
            return AuditLogRelevantResult.RELEVANT_NO_OBJECTS;
        }
        return AuditLogRelevantResult.NO_RELEVANT;
    }

    /**
     * A single-character string is XORed with the newline character here; other lengths are
     * returned as they are.
     */
    private static char[] stringToChars(String str) {

        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char)(charArray[0] ^ '\n');
        }
        return charArray;
}
     /**
      * Each position is XORed with 88, 81, 91, 121 or 10 by index modulo 5; index 3, for example,
      * uses 121.
      */
     private static String decodeChars(char[] charArray) {

        int len = charArray.length;
        for (int i = 0; i < len; i++) {
            charArray[i] = (char)(charArray[i] ^ (i % 5 == 0 ? 88 : (i % 5 == 1 ? 81 : (i % 5 == 2 ? 91 : (i % 5 == 3 ? 121 : 10)))));
        }

        return new String(charArray).intern();
    }
}
