/*
 * Post-upgrade rule, ordered after StartFwmUpgradeRule, that refreshes trust data through
 * DomainTrustManagerSvc. apply skips the work in three cases: a domain import to MDS is in
 * progress, the migrate task is MDS_TO_SMC, or the system domain is configured as an SMC backup.
 * In every other case it reloads the trust files. On a multi-domain server it first reloads trust
 * while audit logging is forced on for the current thread, and cancels that forcing when
 * forceEnableLogsForThread returned false. All log texts come from a static array built once at
 * class load by this class's own character transform.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.cms_management.cloud.utils.CommandExec;
import com.velrino.infrastructure.cp_registry.CpRegistry;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.AuditLogInternalSvc;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.mgmt_blade.coresvc.DomainManagementSvc;
import com.velrino.management.mgmt_blade.coresvc.DomainTrustManagerSvc;
import com.velrino.management.mgmt_blade.exceptions.DomainTrustManagerException;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * for smc backup servers - do nothing
 *
 * in case of domain import to MDS or MDS to SMC migration - do nothing
 *
 * otherwise - reload trust (on multi domain servers) and trust files
 */

@RunPost(phase = RunPost.RunPostPhase.POST_UPGRADE)
@RunAfter(types = {StartFwmUpgradeRule.class})
public class TrustedCAReconfUpgradeRule implements UpgradeRulePrePost {

    private static final CPLogger logger = new CPLogger(TrustedCAReconfUpgradeRule.class);
    // Texts by index: 0 and 1 are logged on the two skip paths, 2 on a trust reload error, and 3
    // to 6 are the environment key, the path parts and the log message used by configureCrlDp.
    private static final String[] strings = new String[]{prepareString(""),
            prepareString(""),
            prepareString(""),
            prepareString(""),
            prepareString(""),
            prepareString(""),
            prepareString("")};

    // Built with an anonymous HashSet initializer, so each rule instance holds its own set of the
    // five excluded domain ids.
    private Set<CPUUID> excludedDomains = new HashSet<CPUUID>() {{
        add(ObjectsConstants.Domains.IPS_DOMAIN);
        add(ObjectsConstants.Domains.GLOBAL_DOMAIN);
        add(ObjectsConstants.Domains.SYSTEM_DOMAIN);
        add(ObjectsConstants.Domains.APPI_DOMAIN);
        add(ObjectsConstants.Domains.LOG_DOMAIN);
    }};

    private ServerConfiguration serverConfiguration;
    private DomainMigrateSvcEx domainMigrateSvcEx;
    private DomainMigrateSvc domainMigrateSvc;
    private DomainManagementSvc domainManagementSvc;
    private ObjectStoreSession objectStoreSession;
    private AuditLogInternalSvc auditLogInternalSvc;
    // Package-private, unlike the other service fields, so classes in this package can assign it
    // directly as well as through the setter.
    DomainTrustManagerSvc domainTrustManagerSvc;

    public AuditLogInternalSvc getAuditLogInternalSvc() {
        return auditLogInternalSvc;
    }

    public void setAuditLogInternalSvc(AuditLogInternalSvc auditLogInternalSvc) {
        this.auditLogInternalSvc = auditLogInternalSvc;
    }

    public void setDomainTrustManagerSvc(DomainTrustManagerSvc domainTrustManagerSvc) {
        this.domainTrustManagerSvc = domainTrustManagerSvc;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    public void setDomainMigrateSvcEx(DomainMigrateSvcEx domainMigrateSvcEx) {
        this.domainMigrateSvcEx = domainMigrateSvcEx;
    }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }

    public void setDomainManagementSvc(DomainManagementSvc domainManagementSvc) {
        this.domainManagementSvc = domainManagementSvc;
    }

    public void setObjectStoreSession(ObjectStoreSession objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment environment) {

        // Either migration condition returns UPGRADE at once and logs the operation.
        // getMigrateTaskOperation must not return null, because equals is called on its result.
        if (domainMigrateSvc.isDuringDomainImportToMds() || (domainMigrateSvc.getMigrateTaskOperation().equals(DomainMigrateSvc.MigrateOperation.MDS_TO_SMC))) {
            TdLog.info(logger, strings[1], domainMigrateSvc.getMigrateTaskOperation());
            return UpgradeRuleAction.UPGRADE;
        }
        else if (serverConfiguration.isSmcBackup(ObjectsConstants.Domains.SYSTEM_DOMAIN)) {
//        SMC backup servers:
            TdLog.info(logger, strings[0]);
            // SMC backup servers also return UPGRADE without touching trust.
            return UpgradeRuleAction.UPGRADE;
        }

        // Starts as true so that the finally block cancels nothing on a single-domain server, or
        // when forceEnableLogsForThread returned true.
        boolean shouldForceLogsBack = true;
        try {
            if (serverConfiguration.isMultiDomain()) {
                // A false result here is what triggers the cancelForceEnableLogsForThread calls
                // after the trust reload.
                shouldForceLogsBack = auditLogInternalSvc.forceEnableLogsForThread();
                domainTrustManagerSvc.reloadTrust();
                if (!shouldForceLogsBack) {
                    auditLogInternalSvc.cancelForceEnableLogsForThread();
                }
            }
            // Runs on single-domain and multi-domain servers alike. A DomainTrustManagerException
            // from either reload is only logged, so the rule still returns UPGRADE.
            domainTrustManagerSvc.reloadTrustFiles();
        } catch (DomainTrustManagerException e) {
            TdLog.error(logger, e, strings[2]);
        } finally {
            if (!shouldForceLogsBack) {
                auditLogInternalSvc.cancelForceEnableLogsForThread();
            }
        }
        return UpgradeRuleAction.UPGRADE;

    }

    // Returns false only for ids in excludedDomains. Any other id gives true, and so does null,
    // because the set never contains it.
    private boolean domainIsRelevant(CPUUID objId) {
        boolean ret = true;

        if (excludedDomains.contains(objId)) {
            ret = false;
        }

        return ret;

    }

    // Looks up strings[3] in the CpRegistry environment and joins it with strings[5] and
    // strings[4] to form the single command argument. It then runs that through CommandExec and
    // returns run()'s output. A missing environment entry makes Paths.get throw
    // NullPointerException, and a CommandExecException goes to the caller.
    private String configureCrlDp() throws CommandExec.CommandExecException {

        String[] args2 = new String[]{
                Paths.get(CpRegistry.getEnv().get(strings[3]), strings[5], strings[4]).toString()
        };

        TdLog.info(logger, strings[6]);

        CommandExec infraCrlDp = new CommandExec(null, args2);

        return (infraCrlDp.run());

    }

    // Produces one entry of the strings array: prepareChars adjusts a one-character input, then
    // decodeString transforms every character.
    private static String prepareString(String inputChars) {
        return decodeString(prepareChars(inputChars));
    }

    // Changes only an input of exactly one character, XORing that char once before decodeString
    // XORs it again. Inputs of any other length are returned as they are.
    private static char[] prepareChars(String in){
        char[] ret = in.toCharArray();
        if (ret.length == 1) {
            ret[0] ^= 0x3e;
        }
        return ret;
    }

    // XORs each character in place with one of five values, picked by index modulo 5. A
    // 7-character input therefore uses positions 0,1,2,3,4,0,1. The result is returned interned,
    // so equal results share one pooled String.
    private static String decodeString(char[] in) {
        int pos1 = 0;
        for (int ii = 0, len = in.length; len > ii; ++ii) {
            pos1 = ii % 5;
            char inChar = in[ii];
            int H = 0;
            switch (pos1) {
                case 0: H = 0x66; break;
                case 1: H = 0x24; break;
                case 2: H = 0x4C; break;
                case 3: H = 0x04; break;
                default: H = 0x3E; break;
            }
            inChar ^= H;
            in[ii] = inChar;
        }
        return (new String(in)).intern();
    }

}
