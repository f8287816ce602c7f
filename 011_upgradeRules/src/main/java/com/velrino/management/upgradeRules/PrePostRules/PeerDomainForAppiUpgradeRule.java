/*
 * For each domain being upgraded, the rule records the latest APPI domain version as that domain's
 * peer, and it runs in the pre-revision phase. apply reads the current domain from the environment
 * and skips it if it is in the default non-local set, unless it is the log domain. Otherwise it
 * fetches the APPI version, writes it through domainManagementSvc and logs the result. Both
 * services arrive through setters and must be set before apply runs.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.DomainManagementIsSvc;
import com.velrino.management.mgmt_blade.coresvc.DomainManagementSvc;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.RunPre;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import org.springframework.transaction.annotation.Transactional;

@RunPre(phase = RunPre.RunPrePhase.PRE_REVISION)
public class PeerDomainForAppiUpgradeRule implements UpgradeRulePrePost {
    /**
     * apply dereferences this without a null check, so it must be injected before the first call.
     */
    private DomainManagementIsSvc domainManagementIsSvc;
    private DomainManagementSvc   domainManagementSvc;

    /**
     * Built once at class load, each entry passing through toChars and then decode; only index 0
     * is read, as the log format.
     */
    private static final String[] STRINGS = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars(""))};

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment context) {
        CPUUID domainId = context.getCurrDomain();
        
        //skip default non local domains, except the log domain
        if(domainManagementIsSvc.getDefaultNonLocalDomains().contains(domainId) && !domainId.equals(ObjectsConstants.Domains.LOG_DOMAIN)) {
            return UpgradeRuleAction.SKIP;
        }
        
        //Update peer domain here in upgrade
        int latestDomainVersion = getLatestAppiDomainVersion();
        domainManagementSvc.updatePeerDomain(domainId, ObjectsConstants.Domains.APPI_DOMAIN, latestDomainVersion);
        TdLog.info(STRINGS[0], domainId, latestDomainVersion);
        return UpgradeRuleAction.UPGRADE;
    }


    @Transactional
    private int getLatestAppiDomainVersion() {
        return domainManagementSvc.getLatestDomainVersion(ObjectsConstants.Domains.APPI_DOMAIN);
    }

    public void setDomainManagementIsSvc(DomainManagementIsSvc domainManagementIsSvc) {
        this.domainManagementIsSvc = domainManagementIsSvc;
    }

    public void setDomainManagementSvc(DomainManagementSvc domainManagementSvc) {
        this.domainManagementSvc = domainManagementSvc;
    }

    //first step of decoding the string table: single-character strings get an extra xor
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // A one-character array is XORed with 0x53 here and then with 30 in decode at index 0;
        // empty and longer arrays pass through unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x53;
        }
        return chars;
    }

    //second step of decoding the string table: xor with a repeating five-value key
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            int key;
            // The key depends only on position modulo 5, so index 7 uses 123 because 7 % 5 = 2.
            switch (i % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[i] = (char) (c ^ key);
        }
        // Interning returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }
}
