/*
 * Upgrade rule for CpmiUtmClusterMember objects. It logs the member's name, id, management flag
 * and SIC name, then hands the object to the injected UpgradeManagementObjectInSmc and returns
 * that helper's action. The setter must have run before apply. The log texts are decoded into the
 * messages array once, at class load.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.dummy.CpmiUtmClusterMember;

@Infrastructure
public class UpgradeCpmiUtmClusterMemberInSmc implements UpgradeRule {

    private static final CPLogger log = new CPLogger(UpgradeCpmiUtmClusterMemberInSmc.class);
    /**
     * The messages are used out of order: index 1 goes with the name, 0 with the id, 3 with the
     * management flag and 2 with the SIC name.
     */
    private static final String[] messages = {xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

    private UpgradeManagementObjectInSmc upgradeManagementObject;

    @SuppressWarnings("unused")
    public void setUpgradeManagementObjectInSmc(UpgradeManagementObjectInSmc upgrade) {
        this.upgradeManagementObject = upgrade;
    }

    public UpgradeRuleAction apply(Object objectToBeModified, UpgradeEnvironment upgradeEnvironment) {
        // Casting null succeeds, so a null object first fails at getName with
        // NullPointerException. An object of another type fails here with ClassCastException.
        CpmiUtmClusterMember cpmiUtmClusterMember = (CpmiUtmClusterMember) objectToBeModified;

        // All four values are logged before delegating, so they are recorded even if the delegate
        // later throws.
        TdLog.info(log, messages[1], cpmiUtmClusterMember.getName());
        TdLog.info(log, messages[0], cpmiUtmClusterMember.getObjId());
        TdLog.info(log, messages[3], cpmiUtmClusterMember.isManagement());
        TdLog.info(log, messages[2], cpmiUtmClusterMember.getSicName());

        // The result is the delegate's action unchanged, and nothing is modified here.
        return upgradeManagementObject.apply(objectToBeModified, upgradeEnvironment);
    }

    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiUtmClusterMember.class;
    }


    private static char[] toXorChars(String strToEncode) {
        char[] array = strToEncode.toCharArray();
        // A one-character input gets one extra XOR before xorDecode runs.
        if (array.length == 1) array[0] = (char) (array[0] ^ 11);
        return array;
    }

    /**
     * Each character is XORed with the key for its index modulo 5, and the result is interned, so
     * the message strings can be shared.
     */
    private static String xorDecode(char[] array) {
        int length = array.length;
        for (int i = 0; i < length; i++) {
            array[i] = (char) (array[i] ^ twoBitKey(i % 5));
        }
        return new String(array).intern();
    }

    private static int twoBitKey(int i) {
        // Indexes 0 to 3 have their own keys. Only 4 reaches the default, since callers pass i %
        // 5.
        switch (i) {
            case 0:
                return 82;
            case 1:
                return 7;
            case 2:
                return 87;
            case 3:
                return 33;
            default:
                return 11;
        }
    }

}
