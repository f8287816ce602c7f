/*
 * Records an upgraded object in the partially upgraded objects table through overridable hooks.
 * apply first asks isRelevant; when that is false it returns whatever
 * getUpgradeRuleActionRelevancy gives. Otherwise it collects the relevant domains, the stored form
 * and the original id from their hooks and hands them to partiallyUpgradedUtils under the
 * canonical name of appliesTo(). Subclasses must supply appliesTo and getRelevantDomains, and
 * partiallyUpgradedUtils must be set before apply runs.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.util.Set;

public abstract class PartiallyUpgradedLocalObjectRule implements UpgradeRule
{
    protected PartiallyUpgradedUtils partiallyUpgradedUtils;

    /**
     * Built once when the class loads, each entry going through toMaskedChars and then unmask;
     * index 0 is used on success, 1 when recording fails, 2 for a non-DleObject.
     */
    private static final String[] logMessages = {
            unmask(toMaskedChars("")),
            unmask(toMaskedChars("")),
            unmask(toMaskedChars("")),
    };

    public UpgradeRuleAction apply(Object object, UpgradeEnvironment upgradeEnv)
    {
        if (!isRelevant(object, upgradeEnv))
        {
            // Objects judged not relevant are never recorded; the returned action is up to the
            // subclass, SKIP by default.
            return getUpgradeRuleActionRelevancy(object, upgradeEnv);
        }

        Set<CPUUID> relevantDomains = getRelevantDomains(object, upgradeEnv);
        Object serializedObject = getSerializedObject(object, upgradeEnv);
        CPUUID originalObjId = getOriginalObjId(object, upgradeEnv);
        // All three hooks have already run at this point, so each one runs even when an earlier
        // one returned null.
        if (relevantDomains == null || relevantDomains.isEmpty() ||
                serializedObject == null || originalObjId == null)
        {
            //the object cannot be added to the partially upgraded objects table
            TdLog.error(logMessages[1]);
            // When any piece is missing the object is not recorded, yet it is still skipped, the
            // same action as on success.
            return UpgradeRuleAction.SKIP;
        }

        TdLog.info(logMessages[0], new Object[]{appliesTo().getCanonicalName(), originalObjId});

        // The type name comes from appliesTo(), not from the object's runtime class.
        partiallyUpgradedUtils.updatePartiallyUpgradedObject(originalObjId, appliesTo().getCanonicalName(), serializedObject, relevantDomains);

        return UpgradeRuleAction.SKIP;
    }

    @Override
    public abstract Class<?> appliesTo();

    public boolean isRelevant(Object object, UpgradeEnvironment upgradeEnv)
    {
        return true;
    }

    public UpgradeRuleAction getUpgradeRuleActionRelevancy(Object object, UpgradeEnvironment upgradeEnv)
    {
        return UpgradeRuleAction.SKIP;
    }

    public abstract Set<CPUUID> getRelevantDomains(Object object, UpgradeEnvironment upgradeEnv);

    public Object getSerializedObject(Object object, UpgradeEnvironment upgradeEnv)
    {
        return object;
    }

    public CPUUID getOriginalObjId(Object object, UpgradeEnvironment upgradeEnv)
    {
        // A null id here makes apply log an error and return SKIP without recording.
        if (!(object instanceof  DleObject))
        {
            TdLog.error(logMessages[2]);
            return null;
        }

        return ((DleObject) object).getObjId();
    }

    public void setPartiallyUpgradedUtils(PartiallyUpgradedUtils partiallyUpgradedUtils)
    {
        this.partiallyUpgradedUtils = partiallyUpgradedUtils;
    }

    public Class target()
    {
        return appliesTo();
    }

    // first step of decoding the log message texts
    private static char[] toMaskedChars(String text)
    {
        char[] chars = text.toCharArray();
        // Only a one-character input is changed here; inputs of any other length pass through
        // unchanged.
        if (chars.length == 1)
        {
            chars[0] ^= 0x2c;
        }
        return chars;
    }

    // second step of decoding the log message texts, with a repeating key of five values
    private static String unmask(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // The key repeats every five characters, e.g. index 7 gives 7 % 5 = 2, so key 5.
            switch (i % 5)
            {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
