/*
 * An upgrade rule for management and log server objects on multi-domain servers: when a stored
 * domain-server upgrade status exists for the object's id, apply stamps the object with the
 * running server version, option pack 6 and a fixed version string. apply asks
 * isRuleApplicableForCpmiObjectCkp, which checks the multi-domain flag and the two server roles
 * before it runs any query. The status query runs inside an admin session with audit logging
 * forced on for the thread, and both are undone in a finally block. When status records are found,
 * the first one is deleted, so with a single record only the first run for that id sees it. apply
 * returns UPGRADE whether or not any fields were changed.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.AuditLogInternalSvc;
import com.velrino.management.coresvc.DleQueryRequest;
import com.velrino.management.coresvc.DleQueryResponse;
import com.velrino.management.coresvc.NewUpgradeManager;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.QuerySvc;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.coresvc.SystemSessionManager;
import com.velrino.management.dle.queries.CpuuidQueryParam;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RelevantDomainsForUpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.DomainServerUpgradeStatus;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.CpmiObjectCkpInt;

import java.util.List;

import org.apache.cxf.common.util.CollectionUtils;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Infrastructure
@RelevantDomainsForUpgradeRule(releventDomainsByType = DomainType.LOCALDOMAIN)
public class FixSecondaryCmaClmObjectsUpgradeRule implements UpgradeRule {
    /**
     * The six collaborators are set through the setters below and used without null checks, so
     * every one must be injected before apply runs.
     */
    private ServerConfiguration serverConfiguration;
    private SystemSessionManager sessionManager;
    private QuerySvc querySvc;
    private NewUpgradeManager upgradeManager;
    private ObjectCrudSvc objectCrudSvc;
    private AuditLogInternalSvc auditLogSvc;
    private static final CPLogger logger = new CPLogger(FixSecondaryCmaClmObjectsUpgradeRule.class);
    /**
     * Written by apply into each object that passes the applicability check.
     */
    private static final Integer optionPack = 6;
    private static final String ruleTag = xorDecode(prepareChars(""));
    /**
     * Built once at class load by passing each literal through prepareChars and then xorDecode;
     * indices 0, 2, 3, 4, 6, 7 and 9 are log messages, 1 is the query parameter name, 5 the query
     * type and 8 the value written by setCpver.
     */
    private static final String[] stringTable = new String[]{xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars(""))};

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setSystemSessionManager(SystemSessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void setQuerySvc(QuerySvc querySvc) {
        this.querySvc = querySvc;
    }

    public void setNewUpgradeManager(NewUpgradeManager upgradeManager) {
        this.upgradeManager = upgradeManager;
    }

    public void setAuditLogInternalSvc(AuditLogInternalSvc auditLogSvc) {
        this.auditLogSvc = auditLogSvc;
    }

    public UpgradeRuleAction apply(Object object, UpgradeEnvironment environment) {
        // The cast is unchecked, so an object of another type fails here with ClassCastException
        // before anything is logged.
        CpmiObjectCkpInt coci = (CpmiObjectCkpInt)object;
        TdLog.info(stringTable[7], new Object[]{coci.getObjId(), ((CpmiObjectCkpInt)object).getClass()});
        if (this.isRuleApplicableForCpmiObjectCkp(coci)) {
            // The version, option pack and cpver fields are changed only on the applicable branch;
            // otherwise the object passes through untouched.
            coci.setSvnVersionName(this.upgradeManager.getServerVersion());
            coci.setOptionPack(optionPack);
            coci.setCpver(stringTable[8]);
            TdLog.info(stringTable[9], new Object[]{coci});
        } else {
            TdLog.info(stringTable[6], new Object[]{coci.getObjId()});
        }

        // Both branches return UPGRADE, so the object is always kept and the check only decides
        // whether its fields are rewritten.
        return UpgradeRuleAction.UPGRADE;
    }

    private boolean isRuleApplicableForCpmiObjectCkp(CpmiObjectCkpInt coci) {
        TdLog.info(stringTable[0], new Object[]{coci.getObjId(), coci.isManagement(), coci.isLogServer(), this.serverConfiguration.isMultiDomain()});
        // The && chain short-circuits, so the query and its delete run only for management or log
        // servers on a multi-domain server.
        return this.serverConfiguration.isMultiDomain() && (coci.isManagement() || coci.isLogServer()) && this.isDomainServerAlreadyUpgraded(coci.getObjId());
    }

    private boolean isDomainServerAlreadyUpgraded(CPUUID cpuuid) {
        String adminSessionId = null;
        // Starting at true means that if activateAdminSession throws, the finally block does not
        // call cancelForceEnableLogsForThread for a force that never happened.
        boolean logsForced = true;

        boolean alreadyUpgraded;
        try {
            // Both acquisitions sit inside the try so the finally block can release whichever of
            // them succeeded, even when the query throws.
            adminSessionId = this.sessionManager.activateAdminSession();
            logsForced = this.auditLogSvc.forceEnableLogsForThread();
            List upgradedDomainServerStatusByLegacyServerId = this.getUpgradedDomainServerStatusByLegacyServerId(cpuuid);
            // A null list (no response) and an empty list both count as not upgraded.
            alreadyUpgraded = upgradedDomainServerStatusByLegacyServerId != null && !upgradedDomainServerStatusByLegacyServerId.isEmpty();
        } finally {
            // The force is cancelled only when forceEnableLogsForThread returned false, and the
            // session is deactivated only when one was obtained.
            if (!logsForced) {
                this.auditLogSvc.cancelForceEnableLogsForThread();
            }

            if (adminSessionId != null) {
                this.sessionManager.deactivateAdminSession(adminSessionId);
            }

        }

        return alreadyUpgraded;
    }

    @Transactional(
            propagation = Propagation.REQUIRES_NEW
    )
    private List<DomainServerUpgradeStatus> getUpgradedDomainServerStatusByLegacyServerId(CPUUID cpuuid) {
        // The request selects records of type stringTable[5] whose stringTable[1] field equals the
        // given id.
        DleQueryRequest request = new DleQueryRequest(stringTable[5]);
        request.addDleQueryParams(new DleQueryParamBase[]{new CpuuidQueryParam(stringTable[1], cpuuid)});
        request.setLimit(-1);
        DleQueryResponse response = this.querySvc.query(request);
        TdLog.info(stringTable[3], new Object[]{response, cpuuid});
        // A null response is passed up as null, which the caller reads as not upgraded.
        if (response == null) {
            return null;
        } else {
            List resultList = response.getResultList();
            // Only the first matching record is deleted. A failed delete is logged and swallowed,
            // and the full list is still returned, so the object is still treated as upgraded.
            if (!CollectionUtils.isEmpty(resultList)) {
                try {
                    this.objectCrudSvc.delete((DleObject)resultList.get(0));
                    TdLog.info(stringTable[4], new Object[]{resultList.get(0)});
                } catch (Exception e) {
                    TdLog.error(logger, e, stringTable[2], new Object[]{resultList.get(0)});
                }
            }

            // The returned list still holds the record just deleted; the caller only tests it for
            // size.
            return resultList;
        }
    }

    /**
     * Delegates to appliesTo so both methods always report the same class.
     */
    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiObjectCkpInt.class;
    }

    /**
     * A one-character input is XORed with 102 before xorDecode, so its only char gets both 102 and
     * the index-0 key 21; longer and empty inputs are returned unchanged.
     */
    private static char[] prepareChars(String str) {
        char[] chars = ((String)str).toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 102);
        }

        return chars;
    }

    // Reverses the repeating five-key XOR masking of an encoded string.
    private static String xorDecode(char[] cArr) {
        // Keys cycle by position as 21, 80, 61, 114, 102; for example index 7 gives 7 % 5 = 2 and
        // key 61. The array is overwritten in place and the result is interned.
        int ch;
        for(int i = 0; i < cArr.length; ++i) {
            char c = cArr[i];
            switch(i % 5) {
                case 0:
                    ch = 21;
                    break;
                case 1:
                    ch = 80;
                    break;
                case 2:
                    ch = 61;
                    break;
                case 3:
                    ch = 114;
                    break;
                default:
                    ch = 102;
            }

            cArr[i] = (char)(c ^ ch);
        }

        return (new String(cArr)).intern();
    }

}
