/*
 * Post-domain upgrade rule that schedules an IPS update for the current domain. It does this only
 * when the domain's type is the global domain or a local domain, and in that case returns UPGRADE.
 * Any other domain type returns SKIP without scheduling anything. An unknown domain id is logged
 * and rethrown as a CpmGeneralException. Both collaborators are injected through setters and must
 * be set before apply runs, or apply throws a NullPointerException.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.DomainManagementIsSvc;
import com.velrino.management.coresvc.ngm_api.DomainNotFoundException;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.updates.IpsUpdateSchedulerUpdateTrigger;

/**
 * Runs in the post-domain phase, so apply is called with getCurrDomain set to the domain being
 * processed.
 */
@RunPost(phase = RunPost.RunPostPhase.POST_DOMAIN)
public class IpsUpdateSchedulerRule implements UpgradeRulePrePost {

    public DomainManagementIsSvc domainManagementIsSvc;
    public IpsUpdateSchedulerUpdateTrigger updateTrigger;

    private static final String[] messages = {decodeString(decodeChars(
            "")),decodeString(decodeChars(
            "")),decodeString(decodeChars(
            ""))};

    public void setDomainManagementIsSvc(DomainManagementIsSvc domainManagementIsSvc) {
        this.domainManagementIsSvc = domainManagementIsSvc;
    }

    public void setIpsUpdateSchedulerUpdateTrigger(IpsUpdateSchedulerUpdateTrigger updateTrigger) {
        this.updateTrigger = updateTrigger;
    }

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnvironment) {
        try {
            // The domain type is looked up by the current domain id; a DomainNotFoundException
            // from this call is handled below.
            DomainType domainType = domainManagementIsSvc.getDomainTypeById(upgradeEnvironment.getCurrDomain());
            // A null domain type would throw a NullPointerException here, because equals is called
            // on it.
            if (domainType.equals(DomainType.GLOBALDOMAIN) || domainType.equals(DomainType.LOCALDOMAIN)) {
                // Scheduling happens before UPGRADE is returned, so a failure while scheduling
                // propagates instead of reporting success.
                updateTrigger.scheduleUpdatePerDomain(upgradeEnvironment.getCurrDomain());
                return UpgradeRuleAction.UPGRADE;
            }
        } catch (DomainNotFoundException ex){
            TdLog.error(messages[1], upgradeEnvironment.getCurrDomain());
            // Wraps the original exception as the cause and appends the domain id to the message,
            // failing the rule instead of skipping it.
            throw new CpmGeneralException(messages[0], null, messages[2] + upgradeEnvironment.getCurrDomain(), ex);
        }
        return UpgradeRuleAction.SKIP;
    }

    /**
     * Single-character input is XORed with 59 before decodeString applies its own key.
     */
    private static char[] decodeChars(String s){

        char[] chars = s.toCharArray();
        if(chars.length == 1){
            chars[0] = (char) (chars[0] ^ 59);
        }
        return chars;
    }

    // XOR-decodes the characters with a repeating five-value key
    private static String decodeString(char[] chars){
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
