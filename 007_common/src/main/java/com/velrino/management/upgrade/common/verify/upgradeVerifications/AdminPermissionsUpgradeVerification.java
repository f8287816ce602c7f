/*
 * Export-phase check, on the active member of an MDS setup, that compares a count from a database
 * query with a limit of 200. verifyQueryResults reads the count from the first cell of the first
 * row and stores it, and createSeverityAndMessage reuses it in a WARNING message. So the message
 * relies on verifyQueryResults having run first.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationHaState;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.QueryUpgradeVerification;

import java.util.List;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION, haState = UpgradeVerificationHaState.ACTIVE, setup = UpgradeVerificationSetup.MDS)
public class AdminPermissionsUpgradeVerification extends QueryUpgradeVerification {

    /**
     * Set by verifyQueryResults and read by createSeverityAndMessage; it stays 0 if the message is
     * built first.
     */
    private int entryCount;

    @Override
    protected String getQuery() {return encodedStrings[6]; }

    @Override
    protected String[] getParams() {
        return new String[]{ encodedStrings[5] };
    }

    @Override
    protected boolean verifyQueryResults(List<Object[]> result) {
        // The first cell is parsed through toString, so numeric and text columns both work; an
        // empty result throws IndexOutOfBoundsException, and non-numeric text throws
        // NumberFormatException.
        entryCount = Integer.parseInt(result.get(0)[0].toString());
        // The bound is exclusive: a count of 199 passes, and 200 fails.
        return (entryCount < 200);
    }

    @Override
    protected void createSeverityAndMessage(List<Object[]> result) {
        // The stored count is placed between decoded text fragments.
        setMessage(new StringBuilder(encodedStrings[2]).append(entryCount).append(encodedStrings[0]).append(encodedStrings[3]).append(encodedStrings[1]).toString());
        setSeverity(UpgradeVerificationFailureSeverity.WARNING);
    }

    @Override
    public String getDisplayName() {
        return encodedStrings[4]; }
    /**
     * Decoded once at class load and indexed by position.
     */
    private static final String[] encodedStrings = {decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars(""))};
    // first step of decoding an obfuscated string constant
    private static char[] toKeyedChars(String str) {
        char[] chars = str.toCharArray();
        if(chars.length == 1)
            chars[0] = (char) (chars[0] ^ 34);
        return chars;
    }
    // XORs each character with a five-value rotating key
    private static String decodeChars(char[] token) {
        for(int i = 0, max = token.length; max > i; i++) {
            char k;
            // The key is chosen by the character's position modulo 5, so index 9 uses case 4.
            switch(i % 5) {
                case 0:
                    k = 119;
                    break;
                case 1:
                    k = 49;
                    break;
                case 2:
                    k = 10;
                    break;
                case 3:
                    k = 20;
                    break;
                case 4:
                    k = 34;
                    break;
                default:
                    throw new AssertionError();
            }
            token[i] = (char) (token[i] ^ k);
        }
        return new String(token).intern();
    }
}
