/*
 * Upgrade rule that resets the scan state of the one CpmiGrcInterpreter whose name equals a
 * constant built at class load, while every interpreter, matched or not, is returned as UPGRADE.
 */
package com.velrino.management.upgradeRules;

import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.grc.dummy.CpmiGrcInterpreter;

/*
 * This upgrade rule clears the lastScanTimestamp field of the matching CpmiGrcInterpreter object
 * and marks it for a first scan, so a complete scan is performed instead of a partial one.
 */
@Infrastructure
public class GrcInterpreterUpgradeRule implements UpgradeRule<CpmiGrcInterpreter> {

    /**
     * Built once, through the same char helpers as the other rules; the comparison below is exact
     * and case-sensitive.
     */
    private static final String expectedName = decodeString(decodeChars("")); 
    @Override
    public UpgradeRuleAction apply(CpmiGrcInterpreter interpreter, UpgradeEnvironment upgradeEnvironment) {
        // Checking for null first lets interpreters without a name pass through instead of failing
        // on equals.
        if (interpreter.getName() != null && interpreter.getName().equals(expectedName)) {
            interpreter.setLastScanTimestamp("");
            interpreter.setFirstScan(true);
        }
        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Delegates to appliesTo so both report the same class.
     */
    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiGrcInterpreter.class;
    }

    /**
     * Changes only a one-char input, by XOR with a fixed value.
     */
    private static char[] decodeChars(String codechars) {
        char[] str = codechars.toCharArray();
        if (str.length == 1)
            str[0] = (char) (str[0] ^ 81);
        return str;
    }

    /**
     * XORs each char with one of five values chosen by index mod 5, then interns.
     */
    private static String decodeString(char[] str) {
        for (int i = 0, len = str.length; i < len; i++)
            str[i] = (char) (str[i] ^ ((i % 5 == 0) ? 91 : (i % 5 == 1) ? 106 : (i % 5 == 2) ? 7 : (i % 5 == 3) ? 103 : 81));
        return new String(str).intern();
    }
}
