/*
 * An upgrade check, registered for the export action on an MDS setup in the standby HA state, that
 * runs a query over the active CMAs and fails with ERROR when the query returns any row. The query
 * text, its one parameter, the failure message and the display name all come from the strings
 * table, which is built once when the class loads. isRelevant limits the check to environments
 * that report at least one active CMA.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationHaState;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.QueryUpgradeVerification;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@RunVerification(
        phase = UpgradeVerificationActionPhase.EXPORT_ACTION,
        setup = UpgradeVerificationSetup.MDS,
        haState = UpgradeVerificationHaState.STANDBY)
public class GvcDuplicationUpgradeVerification extends QueryUpgradeVerification {

    /**
     * Built in declaration order at class load, with each literal passed through prepare and then
     * decode; the overrides below use index 0 as the message, 1 as the display name, 2 as the
     * parameter, 3 as the filters and 4 as the query format.
     */
    private static final String[] strings ={
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};

    @Override
    protected String getQuery() {
        final String allFilters = strings[3];

        // The format arguments are the active CMAs as one string followed by the filters, so the
        // placeholders in strings[4] must take them in that order.
        return String.format(strings[4], getEnv().getActiveCmasAsString(), allFilters);
    }

    @Override
    protected String[] getParams() {
        return (new String[]{strings[2]});
    }

    @Override
    protected boolean verifyQueryResults(
            List<Object[]> results) {

        // CollectionUtils.isEmpty treats null as empty, so a null or empty result passes and any
        // returned row, even one, fails.
        if (CollectionUtils.isEmpty(results)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void createSeverityAndMessage(List<Object[]> results) {
        setMessage(strings[0]);
        setSeverity(UpgradeVerificationFailureSeverity.ERROR);
    }

    @Override
    public String getDisplayName() {
        return strings[1];
    }

    @Override
    public boolean isRelevant() {
        // A null or empty list from getActiveCmas(true) makes the check irrelevant.
        return !CollectionUtils.isEmpty(getEnv().getActiveCmas(true));
    }

    // First step of decoding an encoded string constant
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character input gets this extra XOR with 0xb; longer inputs reach decode
        // unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0xb;
        }
        return chars;
    }

    // Decodes an encoded string constant with a repeating five-value XOR key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles by position modulo 5, so positions 0, 5 and 10 all use 116 and
            // position 6 uses 118; intern returns the pooled instance of the result.
            switch (i % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
