package com.velrino.management.upgradeRules;

import com.velrino.blades_common.objects.InstallPolicySettingsBase;
import com.velrino.blades_common.objects.TimeObjectWithRecurrence;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.BlobObjectBase;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.policy_package.objects.policy_package.PolicyPackageMirror;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RelevantDomainsForUpgradeRule;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunBefore;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
The rule checks whether a InstallPolicySettingsBase object should be added to the Partially Upgraded objects table.
The relevant domains for the partially objects are :
The gateways are relevant in case the installationTargetMode is BY_GATEWAY. The domains of every partially upgraded gateway are added to the relevant domains.
The packages (PolicyPackage) are relevant in case the installationTargetMode is not BY_GATEWAY. The domains of every partially upgraded package mirror are added to the relevant domains.
 The script will check the ref objects in the installation target field (gateways or policyPackages).
 Every partially upgraded reference is removed from the installation target field and returned.

 */
@RunBefore(types = {TimeObjectWithRecurrence.class})
@RunAfter(types = {PolicyPackageMirror.class, BlobObjectBase.class})
@Infrastructure
@RelevantDomainsForUpgradeRule(releventDomainsByType = DomainType.SYSTEMDOMAIN)
public class PartiallyUpgradedInstallPolicySettingsBaseRule extends PartiallyUpgradedNonLocalObjectRule
{
    private static final String[] logMessages = {
            unmask(toMaskedChars("")),
            unmask(toMaskedChars(""))
    };

    @Override
    public Object doApply(Object object, UpgradeEnvironment upgradeEnv, Set<CPUUID> relevantDomains)
    {
        InstallPolicySettingsBase installPolicySettingsBase = (InstallPolicySettingsBase)object;
        Set<CPUUID> relevantObjects = new HashSet<>();

        // if installationTargetsMode is by gateway, we supposed to install the package on gateways.
        // the gateways list contains gateways or placeholder objects of gateways
        if (InstallPolicySettingsBase.InstallationTargetsMode.BY_GATEWAY.equals(installPolicySettingsBase.getInstallationTargetsMode()))
        {
            Set<CPUUID> gateways = installPolicySettingsBase.getGateways();
            if (gateways == null || gateways.isEmpty())
            {
                return null;
            }
            for (Iterator<CPUUID> iGateways = gateways.iterator(); iGateways.hasNext(); )
            {
                CPUUID gateway = iGateways.next();
                Set<CPUUID> relevantRefDomains = partiallyUpgradedUtils.findPartiallyUpgradedObjectRelevantDomains(gateway);
                if (relevantRefDomains == null || relevantRefDomains.isEmpty())
                {
                    continue;
                }

                TdLog.info(logMessages[1], new Object[]{gateway, relevantRefDomains.toString()});
                if (!relevantDomains.containsAll(relevantRefDomains))
                {
                    relevantDomains.addAll(relevantRefDomains);
                }
                //save the ref objId
                relevantObjects.add(gateway);
                iGateways.remove();
            }//end of iterate gateways
        }
        // if the installationTargetsMode is not by gateway, than we will install the policies on the policy package.
        // the policy package list contains CPUUID of placeholder objects.
        else
        {
            Set<CPUUID> policyPackages = installPolicySettingsBase.getPolicyPackages();
            if (policyPackages == null || policyPackages.isEmpty())
            {
                return null;
            }
            for (Iterator<CPUUID> iPackages = policyPackages.iterator(); iPackages.hasNext(); )
            {
                CPUUID policyPackage = iPackages.next();
                Set<CPUUID> relevantRefDomains = partiallyUpgradedUtils.findPartiallyUpgradedMirrorObjectRelevantDomains(policyPackage,
                        PolicyPackageMirror.class);
                if (relevantRefDomains == null || relevantRefDomains.isEmpty())
                {
                    continue;
                }

                TdLog.info(logMessages[0], new Object[]{policyPackage, relevantRefDomains.toString()});
                if (!relevantDomains.containsAll(relevantRefDomains))
                {
                    relevantDomains.addAll(relevantRefDomains);
                }
                //save the ref objId
                relevantObjects.add(policyPackage);
                iPackages.remove();
            }//end of iterate policyPackages
        }
        return relevantObjects;
    }

    @Override
    public Class<?> appliesTo()
    {
        return InstallPolicySettingsBase.class;
    }

    // first step of decoding the log message texts
    private static char[] toMaskedChars(String text)
    {
        char[] chars = text.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x63;
        }
        return chars;
    }

    // second step of decoding the log message texts, with a repeating key of five values
    private static String unmask(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
