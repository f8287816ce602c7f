/*
 * Decides whether CpmiDynAttackDynAttribsContainerInt objects are upgraded, based only on a JVM
 * system property whose name is messages[1]. If the property is set and equals the compared
 * literal, the rule returns SKIP; otherwise, including when the property is unset, it returns
 * UPGRADE. Neither argument of apply is read.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.ips_classes.CpmiDynAttackDynAttribsContainerInt;

@Infrastructure
public class DynAttackDynAttribsContainerUpgradeRule implements UpgradeRule<CpmiDynAttackDynAttribsContainerInt> {

    CPLogger logger = new CPLogger(DynAttackDynAttribsContainerUpgradeRule.class);

    /**
     * Three texts built at class load through decodeChars and decodeString. Index 1 is the
     * property name read in apply; the other two are log messages.
     */
    private static final String[] messages = {decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),};

    @Override
    public UpgradeRuleAction apply(CpmiDynAttackDynAttribsContainerInt firstDynAttribs, UpgradeEnvironment upgradeEnvironment) {
        TdLog.info(logger, messages[0]);

        String redrtConfig = System.getProperty(messages[1]);
        // getProperty returns null for an unset property, so the null check comes first. Only a
        // set property equal to the literal leads to SKIP.
        if (redrtConfig != null && redrtConfig.equals("")) {
            TdLog.info(logger, messages[2]);
            return UpgradeRuleAction.SKIP;
        }
        return UpgradeRuleAction.UPGRADE;
    }

    @Override
    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiDynAttackDynAttribsContainerInt.class;
    }

    /**
     * XORs the character with 42 only for a one-character input.
     */
    private static final char[] decodeChars(String toDecode) {
        char[] toRet = toDecode.toCharArray();
        if (toRet.length == 1) {
            toRet[0] ^= 42;
        }
        return toRet;
    }

    /**
     * Same in-place XOR scheme as the other rules, but with this class's own key cycle by index
     * mod 5 (125, 100, 90, 55, 42). The result is interned.
     */
    private static final String decodeString(char[] toDecode) {
        int s = toDecode.length;
        for (int j = 0; s > j; j++) {
            char[] cTmp = toDecode;
            int iTmp = j;
            char current = cTmp[iTmp];

            char key;
            int iRem = j % 5;
            if (iRem == 0) {
                key = 125;
            } else if (iRem == 1) {
                key = 100;
            } else if (iRem == 2) {
                key = 90;
            } else if (iRem == 3) {
                key = 55;
            } else {
                key = 42;
            }
            cTmp[iTmp] = (char) (current ^ key);
        }
        return (new String(toDecode)).intern();
    }
}
