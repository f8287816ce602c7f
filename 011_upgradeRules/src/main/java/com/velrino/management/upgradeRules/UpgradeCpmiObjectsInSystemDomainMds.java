/*
 * Abstract base rule that keeps objects in the System Domain unchanged during an upgrade.
 * Subclasses only supply appliesTo, which target also returns. apply casts the object to DleObject
 * and returns SKIP when its domain id equals SYSTEM_DOMAIN, and UPGRADE otherwise. It logs the
 * chosen action together with the concrete rule class, the object id and the object's class.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

@Infrastructure
public abstract class UpgradeCpmiObjectsInSystemDomainMds implements UpgradeRule {

    public UpgradeRuleAction apply(Object objectToBeModified, UpgradeEnvironment upgradeEnvironment) {
        // The cast requires every object that reaches this rule to be a DleObject.
        DleObject obj = (DleObject) objectToBeModified;
        UpgradeRuleAction retVal = UpgradeRuleAction.UPGRADE;
        // A null domain id makes this equals call throw NullPointerException before anything is
        // logged.
        if (obj.getDomainId().equals(ObjectsConstants.Domains.SYSTEM_DOMAIN)) {
            // Objects in the System Domain should not be modified.
            retVal = UpgradeRuleAction.SKIP;
        }

        // getClass names the concrete subclass, so each log line shows which rule made the
        // decision.
        TdLog.info(logTag, this.getClass().getCanonicalName(), retVal, obj.getObjId(), obj.getClass().getCanonicalName());

        return retVal;
    }

    public Class target() {
        return appliesTo();
    }

    /**
     * This field is declared after the methods, but static initialisation finishes before apply
     * can run, so logTag is always set when it is used.
     */
    private static final String logTag = xorDecode(toXorChars(""));


    private static char[] toXorChars(String strToEncode) {
        char[] array = strToEncode.toCharArray();
        // A one-character input gets one extra XOR on top of the one that xorDecode applies.
        if (array.length == 1) array[0] = (char) (array[0] ^ 70);
        return array;
    }

    /**
     * Each character is XORed in place with the key for its index modulo 5, and the result is
     * interned.
     */
    private static String xorDecode(char[] array) {
        int length = array.length;
        for (int i = 0; i < length; i++) {
            array[i] = (char) (array[i] ^ twoBitKey(i % 5));
        }
        return new String(array).intern();
    }

    private static int twoBitKey(int i) {
        // Only indexes 0 to 3 have their own keys. Index 4 falls to the default.
        switch (i) {
            case 0:
                return 126;
            case 1:
                return 17;
            case 2:
                return 60;
            case 3:
                return 64;
            default:
                return 70;
        }
    }

}
