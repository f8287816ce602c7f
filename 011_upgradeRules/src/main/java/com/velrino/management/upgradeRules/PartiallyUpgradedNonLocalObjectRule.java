package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * Upgrade rule for partially upgraded objects, which are not local objects of partially upgraded.
 */
public abstract class PartiallyUpgradedNonLocalObjectRule implements UpgradeRule {

    protected PartiallyUpgradedUtils partiallyUpgradedUtils;

    public UpgradeRuleAction apply(Object o, UpgradeEnvironment environment) {
        if (!isRelevant(o, environment)) {
            return getUpgradeRuleActionRelevancy(o, environment);
        }

        Set<CPUUID> relevantDomains = new HashSet<>();

        Object partiallyUpgradedObject = doApply(o, environment, relevantDomains);
        CPUUID objId = getOriginalObjId(o, environment);

        if (relevantDomains.isEmpty()) {
            TdLog.info(encodedStrings[3]);
            return UpgradeRuleAction.UPGRADE;
        }
        if (partiallyUpgradedObject == null || objId == null) {
            TdLog.error(encodedStrings[2]);
            return UpgradeRuleAction.UPGRADE;
        }

        TdLog.info(encodedStrings[1], new Object[]{appliesTo().getCanonicalName(), objId, relevantDomains.size()});
        partiallyUpgradedUtils.updatePartiallyUpgradedObject(objId, appliesTo().getCanonicalName(), partiallyUpgradedObject,
                relevantDomains);
        return UpgradeRuleAction.UPGRADE;
    }

    public Class target() {
        return appliesTo();
    }

    @Override
    public abstract Class<?> appliesTo();

    /**
     * When overriding and returning true, the implementation must make sure to return a valid object from the
     * getOriginalObjId method. When false is returned, the result of getUpgradeRuleActionRelevancy is used.
     */
    public boolean isRelevant(Object originalObject, UpgradeEnvironment upgradeEnvironment) {
        return true;
    }

    public UpgradeRuleAction getUpgradeRuleActionRelevancy(Object obj, UpgradeEnvironment environment){
        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Return original obj id, if rule isRelevant return true, rules must return non empty object id
     */
    public CPUUID getOriginalObjId(Object originalObject, UpgradeEnvironment upgradeEnvironment) {
        if (!(originalObject instanceof DleObject)) {
            TdLog.error(encodedStrings[0]);
            return null;
        }
        return ((DleObject) originalObject).getObjId();
    }

    /**
     * For instances of appliesTo() class being applied, returns the object that will be stored
     * as the partially upgraded object, and fills outRelevantDomains with the domain ids
     * according to which the object can be upgraded.
     */
    public abstract Object doApply(Object originalObject, UpgradeEnvironment upgradeEnvironment,
                                   Set<CPUUID> outRelevantDomains);

    public void setPartiallyUpgradedUtils(PartiallyUpgradedUtils partiallyUpgradedUtils) {
        this.partiallyUpgradedUtils = partiallyUpgradedUtils;
    }

    private static final String[] encodedStrings = {
            decodeString(toXoredChars("")),
            decodeString(toXoredChars("")),
            decodeString(toXoredChars("")),
            decodeString(toXoredChars(""))
};
    static private char[] toXoredChars(String enc) {
        char[] xoredStringChars = enc.toCharArray();
        if (xoredStringChars.length == 1) {
            xoredStringChars[0] ^=  'd';
        }
        return xoredStringChars;
    }
    static private String decodeString(char[] xoredStringChars) {
        char[] decodedStringChars = xoredStringChars;
        for (int i = 0, n = decodedStringChars.length; i < n; i++) {
            decodedStringChars[i] ^= ((i % 5) == 0 ? 111 : ((i % 5) == 1 ? 39 : ((i % 5) == 2 ? 59 : ((i % 5) == 3 ? 86 : 100))));
        }
        return new String(decodedStringChars).intern();
    }
}
