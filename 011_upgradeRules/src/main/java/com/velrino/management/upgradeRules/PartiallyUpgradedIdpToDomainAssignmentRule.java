package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.identity_awareness.objects.CpmiIdentityProviderMirror;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.IdpToDomainAssignment;

import java.util.HashSet;
import java.util.Set;

/**
 * The rule checks whether a IdpToDomainAssignment object should be added to the Partially Upgraded objects table.
 *
 * The rule runs after the CpmiIdentityProviderMirror rule, and only in the system domain.
 *
 * The relevant domains for the IdpToDomainAssignment sent to the method of updating Partially Upgraded objects Utils are:
 * - The DomainAssignment of this IdpToDomainAssignment, and the domain of the partially upgraded mirror of its IdentityProvider
 *   (or the IdentityProvider itself when no such mirror is found).
 *
 * The DomainAssignment and the IdentityProvider are moved from the original IdpToDomainAssignment into a new one,
 * which is saved in the place holder object.
 * NOTE: the original object is changed directly.
 */
@RunAfter(types = {CpmiIdentityProviderMirror.class})
@Infrastructure
public class PartiallyUpgradedIdpToDomainAssignmentRule implements UpgradeRule
{

    private PartiallyUpgradedUtils partiallyUpgradedUtils;

    private static final String[] logMessages = {
            unmask(toMaskedChars("")),
            unmask(toMaskedChars("")),
            unmask(toMaskedChars("")),
            unmask(toMaskedChars("")),
            unmask(toMaskedChars("")),
            unmask(toMaskedChars("")),
            unmask(toMaskedChars(""))
    };

    public UpgradeRuleAction apply(Object object, UpgradeEnvironment upgradeEnv)
    {
        //if not in system domain, upgrade

        if(!ObjectsConstants.Domains.SYSTEM_DOMAIN.equals(upgradeEnv.getCurrDomain()))
        {
            return UpgradeRuleAction.UPGRADE;
        }

        IdpToDomainAssignment idpToDomainAssignment = (IdpToDomainAssignment)object;
        Set<IdpToDomainAssignment> relevantObjects = new HashSet<>();
        Set<CPUUID> relevantDomains = new HashSet<>();

        TdLog.info(logMessages[0],new Object[]{idpToDomainAssignment.getObjId()});

        //move the DA and the IdP into a new object, and clear them on the original one.
        IdpToDomainAssignment idpToDomainAssignment2 = new IdpToDomainAssignment();
        idpToDomainAssignment2.setDomainAssignment(idpToDomainAssignment.getDomainAssignment());
        idpToDomainAssignment2.setIdentityProvider(idpToDomainAssignment.getIdentityProvider());

        idpToDomainAssignment.setDomainAssignment(null);
        idpToDomainAssignment.setIdentityProvider(null);

        //the new object is saved, and its DA is a relevant domain.
        relevantObjects.add(idpToDomainAssignment2);
        relevantDomains.add(idpToDomainAssignment2.getDomainAssignment());

        if(idpToDomainAssignment2.getIdentityProvider()!= null)
        {
            // get the domains of the mirror objects.
            Set<CPUUID> domainsOnIdpMirror = partiallyUpgradedUtils.findPartiallyUpgradedMirrorObjectRelevantDomains(idpToDomainAssignment2.getIdentityProvider(),
                    CpmiIdentityProviderMirror.class);
            if (domainsOnIdpMirror != null && !domainsOnIdpMirror.isEmpty())
            {
                CPUUID originaldomain = domainsOnIdpMirror.iterator().next();//only the first one is used
                if (originaldomain == null)
                {
                    TdLog.error(logMessages[3]);
                } else
                {
                    TdLog.info(logMessages[5],new Object[]{originaldomain});
                    relevantDomains.add(originaldomain);
                }
            }
            else
            {
                // No partially upgraded mirror was found, the idp itself is added to the relevant domains.
                CPUUID idp = idpToDomainAssignment2.getIdentityProvider();
                CPUUID da = idpToDomainAssignment2.getDomainAssignment();
                TdLog.info(logMessages[6],new Object[]{idp});
                TdLog.info(logMessages[4],new Object[]{da});
                TdLog.info(logMessages[1],new Object[]{idp});
                relevantDomains.add(idp);
            }
        }


        if(relevantDomains.isEmpty())
        {
            //nothing to add to the partially upgraded objects table
            return UpgradeRuleAction.UPGRADE;
        }
        TdLog.info(logMessages[2], new Object[]{idpToDomainAssignment,idpToDomainAssignment2});
        partiallyUpgradedUtils.updatePartiallyUpgradedObject(
                idpToDomainAssignment.getObjId(), IdpToDomainAssignment.class.getCanonicalName(), relevantObjects, relevantDomains);

        return UpgradeRuleAction.UPGRADE;
    }

    @Override
    public Class<?> appliesTo()
    {
        return IdpToDomainAssignment.class;
    }

    public Class target()
    {
        return appliesTo();
    }

    public void setPartiallyUpgradedUtils(PartiallyUpgradedUtils partiallyUpgradedUtils)
    {
        this.partiallyUpgradedUtils = partiallyUpgradedUtils;
    }

    // first step of decoding the log message texts
    private static char[] toMaskedChars(String text)
    {
        char[] chars = text.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x5a;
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
                    key = 85;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
