package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.dleserver.coresvc.internal.mirror.LegacyAdminMirror;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgradeRules.PrePostRules.DefaultAdministratorProfileUpgradeRule;
import com.velrino.objects.classes.dummy.CpmiUser;

import java.util.Map;

@Infrastructure
public class CpmiUserUpgradeRule implements UpgradeRule
{
    private ServerConfiguration serverConfiguration;
    private DomainMigrateSvc domainMigrateSvc;
    DefaultAdministratorProfileUpgradeRule defaultAdministratorProfileUpgradeRule;

    public void setServerConfiguration(ServerConfiguration serverConfiguration)
    {
        this.serverConfiguration = serverConfiguration;
    }

    public void setDefaultAdministratorProfileUpgradeRule(DefaultAdministratorProfileUpgradeRule defaultAdministratorProfileUpgradeRule)
    {
        this.defaultAdministratorProfileUpgradeRule = defaultAdministratorProfileUpgradeRule;
    }

    public UpgradeRuleAction apply(Object input , UpgradeEnvironment upgradeEnvironment)
    {
        CpmiUser user = (CpmiUser)input;

        boolean smcUpgrade= (DomainMigrateSvc.MigrateOperation.SMC_TO_MDS.equals(domainMigrateSvc.getMigrateTaskOperation()) ||
                DomainMigrateSvc.MigrateOperation.MDS_TO_SMC.equals(domainMigrateSvc.getMigrateTaskOperation()));

        if (!smcUpgrade)
        {
            if (serverConfiguration.isMultiDomain())
            {
                TdLog.info(messages[2],getClass().getCanonicalName(),user.getName(),user.getObjId());
                return UpgradeRuleAction.UPGRADE;
            }
            else
            {
                Map<CPUUID,CPUUID> administratorProfilesUidsMap = defaultAdministratorProfileUpgradeRule.getAdministratorProfilesUidsMap(upgradeEnvironment);

                if (administratorProfilesUidsMap == null)
                {
                    TdLog.error(messages[4]);
                    throw new CpmGeneralException(messages[1],null, messages[3]+user.getAdministratorProfile().toString());
                }
                else if (administratorProfilesUidsMap.get(user.getAdministratorProfile()) != null)
                {
                    TdLog.info(messages[0],user.getName(),user.getAdministratorProfile(),administratorProfilesUidsMap.get(user.getAdministratorProfile()));
                    user.setAdministratorProfile(administratorProfilesUidsMap.get(user.getAdministratorProfile()));
                }
                return UpgradeRuleAction.UPGRADE;
            }
        }
        // migrating between SMC and MDS: mirrored legacy admins are skipped
        else if (input instanceof LegacyAdminMirror)
        {
            return UpgradeRuleAction.SKIP;
        }
        else
        {
            user.setAdministratorProfile(null);
        }
        return UpgradeRuleAction.UPGRADE;
    }

    public Class target()
    {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo()
    {
        return CpmiUser.class;
    }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }

    private static char[] encodeChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 68;
        }
        return chars;
    }

    private static String decodeString(char[] string) {
        // XOR each char with a key that repeats every five positions
        int length = string.length;
        char chars[] = string;
        for (int i = 0; i<length; i++) {
            switch (i % 5) {
                case (0): {
                    chars[i] ^= 44;
                    break;
                }
                case (1): {
                    chars[i] ^= 66;
                    break;
                }
                case (2): {
                    chars[i] ^= 21;
                    break;
                }
                case (3): {
                    chars[i] ^= 81;
                    break;
                }
                default: {
                    chars[i] ^= 68;
                }
            }
        }
        return new String(chars).intern();
    }

    private static final String[] messages = new String[]{
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars(""))};
}
