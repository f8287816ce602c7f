/*
 * Post-upgrade rule that walks every active domain in the upgrade environment, logs each domain
 * id, and asks PartiallyUpgradedSvc to fix that domain's relevant global assignments.
 * GlobalDomainAssignmentObjectUpgradeRule handles only the current domain, while this rule covers
 * all active domains in one pass. It returns UPGRADE whether or not any domain was processed.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.PartiallyUpgradedSvc;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.ngmImport.UpgradeSystemPostDomainRule;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.util.Set;

@RunPost(phase = RunPost.RunPostPhase.POST_UPGRADE)
public class GlobalDomainAssignmentObjectPostUpgradeRule extends UpgradeSystemPostDomainRule
{
    private static final CPLogger logger = new CPLogger(GlobalDomainAssignmentObjectPostUpgradeRule.class);
    private static final String logMessage = xorDecodeString(xorToChars(""));
    private PartiallyUpgradedSvc partiallyUpgradedSvc;

    public void setPartiallyUpgradedSvc(PartiallyUpgradedSvc partiallyUpgradedSvc)
    {
        this.partiallyUpgradedSvc = partiallyUpgradedSvc;
    }

    public UpgradeRuleAction applyAction(UpgradeEnvironment upgradeEnvironment)
    {
        // Only the map's keys are used. getActiveDomains must return a non-null map, because
        // keySet is called on it before the null check.
        Set<CPUUID> activeDomains = upgradeEnvironment.getActiveDomains().keySet();
        // With no active domains the service is never called, and the rule still returns UPGRADE.
        if (activeDomains == null || activeDomains.isEmpty())
        {
            return UpgradeRuleAction.UPGRADE;
        }
        if (activeDomains.isEmpty())
        {
            return UpgradeRuleAction.UPGRADE;
        }
        // Domains are handled one at a time in the set's iteration order. An exception for one
        // domain stops the loop, so later domains are not fixed.
        for (CPUUID domainId : activeDomains)
        {
            // The domain id is passed as a log argument after the decoded message.
            TdLog.info(logMessage,domainId);
            partiallyUpgradedSvc.fixRelevantGlobalAssignmentsForDomain(domainId);
        }
        return UpgradeRuleAction.UPGRADE;
    }

    // Strings shorter than two characters get an extra XOR on their first character
    private static char[] xorToChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x7c;
        }
        return chars;
    }

    // Reverses the XOR masking with a repeating five-key cycle
    private static String xorDecodeString(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 124;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
