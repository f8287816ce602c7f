/*
 * Runs once per domain after the domain phase of an upgrade and schedules an update only for
 * global and local domains. apply looks up the current domain's type through the domain management
 * service. For either of those two types it asks the update trigger to schedule an update for the
 * domain and returns UPGRADE; every other type gets SKIP. If the service cannot resolve the
 * domain, the rule logs the domain id and rethrows the failure as a CpmGeneralException that wraps
 * it. Both collaborators must be assigned through their setters before apply runs.
 */
package com.velrino.management.access.upgrade_import;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.access.objects.updates.AppiUpdateSchedulerUpdateTrigger;
import com.velrino.management.coresvc.DomainManagementIsSvc;
import com.velrino.management.coresvc.ngm_api.DomainNotFoundException;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

@RunPost(phase = RunPost.RunPostPhase.POST_DOMAIN)
public class AppiUpdateSchedulerRule implements UpgradeRulePrePost {

    /**
     * apply reads this to find the domain type; if it is still null, apply fails with a
     * NullPointerException.
     */
    public DomainManagementIsSvc domainManagementIsSvc;

    public AppiUpdateSchedulerUpdateTrigger appiUpdateSchedulerUpdateTrigger;

    public void setDomainManagementIsSvc(DomainManagementIsSvc domainManagementIsSvc) {
        this.domainManagementIsSvc = domainManagementIsSvc;
    }

    public void setAppiUpdateSchedulerUpdateTrigger(AppiUpdateSchedulerUpdateTrigger appiUpdateSchedulerUpdateTrigger) {
        this.appiUpdateSchedulerUpdateTrigger = appiUpdateSchedulerUpdateTrigger;
    }

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnvironment) {
        try {
            // The same domain id is used for the lookup, the scheduling call and the error texts
            // below.
            DomainType domainTypeById = domainManagementIsSvc.getDomainTypeById(upgradeEnvironment.getCurrDomain());
            if (domainTypeById.equals(DomainType.GLOBALDOMAIN)
                    || domainTypeById.equals(DomainType.LOCALDOMAIN))
            {
                // Scheduling happens before UPGRADE is returned, so the update is requested once
                // for each matching domain that reaches this rule.
                appiUpdateSchedulerUpdateTrigger.scheduleUpdatePerDomain(upgradeEnvironment.getCurrDomain());
                return UpgradeRuleAction.UPGRADE;
            }
            return UpgradeRuleAction.SKIP;
        } catch (DomainNotFoundException e) {
            TdLog.error(messages[1], upgradeEnvironment.getCurrDomain());
            // apply declares no checked exceptions, so this rethrow is unchecked and ends the rule
            // for this domain; the message is a fixed prefix followed by the domain id.
            throw new CpmGeneralException(messages[2], null, messages[0] + upgradeEnvironment.getCurrDomain(), e);
        }
    }
    /**
     * Built once at class initialization through toChars and decode; apply uses indices 0 to 2, so
     * the order of entries matters.
     */
    private static final String[] messages = new String[]{
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
    };

    // obfuscated string decoding
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        // Only a one-character input has its char XORed with a fixed constant here; inputs of any
        // other length go to decode unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x7a;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // Each char is XORed in place with one of five keys chosen by index modulo 5, so index 7
        // uses the key of case 2.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // The result is interned, so equal texts share one String instance.
        return new String(chars).intern();
    }
}
