/*
 * Post-domain rule, ordered after ForceMirrorUpdateRule and marked relevant to local domains, that
 * passes the current domain to PartiallyUpgradedSvc.fixRelevantTrustedClientsForDomain. When the
 * current server type is CLM, it only logs a message and makes no call. It returns UPGRADE in both
 * cases. The log message is built once at class load by this class's own character transform.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.CpprodUtilsSvc;
import com.velrino.management.coresvc.PartiallyUpgradedSvc;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.upgrade.anno.RelevantDomainsForUpgradeRule;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.ngmImport.UpgradeSystemPostDomainRule;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

@RunPost(phase = RunPost.RunPostPhase.POST_DOMAIN)
@RunAfter(types = {ForceMirrorUpdateRule.class})
@RelevantDomainsForUpgradeRule(releventDomainsByType = DomainType.LOCALDOMAIN)
public class TrustedGuiClientsUpgradeRule extends UpgradeSystemPostDomainRule {

    // Built once at class load, from prepareChars followed by decodeString.
    private static final String logMessage = decodeString(prepareChars(""));

    private PartiallyUpgradedSvc partiallyUpgradedSvc;

    private CpprodUtilsSvc cpprodUtilsSvc;

    public void setPartiallyUpgradedSvc(PartiallyUpgradedSvc partiallyUpgradedSvc) {
        this.partiallyUpgradedSvc = partiallyUpgradedSvc;
    }

    public void setCpprodUtilsSvc(CpprodUtilsSvc cpprodUtilsSvc) {
        this.cpprodUtilsSvc = cpprodUtilsSvc;
    }

    @Override
    public UpgradeRuleAction applyAction(UpgradeEnvironment upgradeEnvironment) {

        // CLM is checked first, so CLM servers never reach the service call.
        if (DomainServer.ServerType.CLM.equals(upgradeEnvironment.getCurrServerType())) {
            TdLog.info(logMessage);
            return UpgradeRuleAction.UPGRADE;
        }

        // Any exception from the service is not caught here and leaves applyAction without
        // returning UPGRADE.
        partiallyUpgradedSvc.fixRelevantTrustedClientsForDomain(upgradeEnvironment.getCurrDomain());

        return UpgradeRuleAction.UPGRADE;
    }

    // Changes only a one-character input, with one XOR. Inputs of any other length are returned
    // unchanged.
    private static char[] prepareChars(String in){
        char[] ret = in.toCharArray();
        if (ret.length == 1) {
            ret[0] ^= 0x63;
        }
        return ret;
    }

    // XORs each character in place with one of five values chosen by index modulo 5, and returns
    // the interned result.
    private static String decodeString(char[] in) {
        int pos1 = 0;
        for (int ii = 0, len = in.length; len > ii; ++ii) {
            pos1 = ii % 5;
            char inChar = in[ii];
            int H = 0;
            switch (pos1) {
                case 0: H = 0x2C; break;
                case 1: H = 0x5C; break;
                case 2: H = 0x48; break;
                case 3: H = 0x15; break;
                default: H = 0x63; break;
            }
            inChar ^= H;
            in[ii] = inChar;
        }
        return (new String(in)).intern();
    }

}
