/*
 * Runs nine database queries during the export action for MDS and MLM setups, and passes only when
 * every one of them returns no rows. verifyQueryResults stores, in one instance flag per query,
 * whether that query returned rows. createSeverityAndMessage later reads those flags, so it
 * depends on verifyQueryResults having run first on the same instance. All query, parameter and
 * message text comes from a static string table that prepareChars and decodeString build once at
 * class load.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.MultipleQueryUpgradeVerification;

import java.util.ArrayList;
import java.util.List;

@RunVerification(
        phase = UpgradeVerificationActionPhase.EXPORT_ACTION,
        setup = {UpgradeVerificationSetup.MDS, UpgradeVerificationSetup.MLM}
)
public class PartialDomainUpgradeVerification extends MultipleQueryUpgradeVerification {

    // Each flag is true when the query at the same position in getQueries returned at least one
    // row. They hold only the outcome of the latest verifyQueryResults call on this instance.
    private boolean firstQueryFound = false;
    private boolean secondQueryFound = false;
    private boolean thirdQueryFound = false;
    private boolean fourthQueryFound = false;
    private boolean fifthQueryFound = false;
    private boolean sixthQueryFound = false;
    private boolean seventhQueryFound = false;
    private boolean eighthQueryFound = false;
    private boolean ninthQueryFound = false;

    // This is a table of 49 strings built in order during static initialisation. By how the
    // methods below use it, entries 0-8 are queries, 9 is the display name, 10-28 are query
    // parameters and 29-48 are message formats, headers and labels.
    private static final String[] encodedStrings = {
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars(""))
    };

    @Override
    public String getDisplayName() {
        // Returns entry 9 of the table.
        return encodedStrings[9];
    }

    @Override
    protected List<String> getQueries() {
        // The queries are added in a fixed order that does not follow table order.
        // verifyQueryResults reads results by position 0 to 8, so the list position decides which
        // flag a query sets. For example, table entry 6 is first and is tied to firstQueryFound.
        List<String> queries = new ArrayList<>();
        queries.add(encodedStrings[6]);
        queries.add(encodedStrings[0]);
        queries.add(encodedStrings[3]);
        queries.add(encodedStrings[8]);
        queries.add(encodedStrings[1]);
        queries.add(encodedStrings[7]);
        queries.add(encodedStrings[4]);
        queries.add(encodedStrings[2]);
        queries.add(encodedStrings[5]);
        return queries;    }

    @Override
    protected List<String[]> getParams() {
        // There are nine parameter arrays, matching getQueries in count and order. Their sizes
        // differ: the first four hold one value, the fifth six, the sixth three, and the last
        // three two each.
        List<String[]> params = new ArrayList<>();
        params.add(new String[]{encodedStrings[14]});
        params.add(new String[]{encodedStrings[23]});
        params.add(new String[]{encodedStrings[10]});
        params.add(new String[]{encodedStrings[18]});
        params.add(new String[]{encodedStrings[28],encodedStrings[19],encodedStrings[15],encodedStrings[26],encodedStrings[24],encodedStrings[11]});
        params.add(new String[]{encodedStrings[16],encodedStrings[21],encodedStrings[12]});
        params.add(new String[]{encodedStrings[13],encodedStrings[27]});
        params.add(new String[]{encodedStrings[25],encodedStrings[20]});
        params.add(new String[]{encodedStrings[17],encodedStrings[22]});
        return params;    }

    @Override
    protected boolean verifyQueryResults(List<List<Object[]>> results) {
        // The results list must contain at least nine lists, or get throws
        // IndexOutOfBoundsException. A null entry would throw NullPointerException when isEmpty is
        // called.
        firstQueryFound = !results.get(0).isEmpty();
        secondQueryFound = !results.get(1).isEmpty();
        thirdQueryFound = !results.get(2).isEmpty();
        fourthQueryFound = !results.get(3).isEmpty();
        fifthQueryFound = !results.get(4).isEmpty();
        sixthQueryFound = !results.get(5).isEmpty();
        seventhQueryFound = !results.get(6).isEmpty();
        eighthQueryFound = !results.get(7).isEmpty();
        ninthQueryFound = !results.get(8).isEmpty();
        // The check passes only if all nine queries came back empty. A single row from any query
        // fails the whole verification.
        return !firstQueryFound && !secondQueryFound && !thirdQueryFound && !fourthQueryFound && !fifthQueryFound && !sixthQueryFound && !seventhQueryFound && !eighthQueryFound && !ninthQueryFound;
    }

    @Override
    protected void createSeverityAndMessage(List<List<Object[]>> queryResults) {
        // One report section is added for each query that found rows, in query order, and queries
        // with no rows add nothing. On an instance where verifyQueryResults has not run, all flags
        // are false and the message is empty.
        StringBuilder message = new StringBuilder();
        // Most sections format firstFormat with a header entry from the table. secondFormat is
        // used only for the ninth section.
        final String firstFormat = encodedStrings[40];
        final String secondFormat = encodedStrings[41];
        if (firstQueryFound) {
            message.append(String.format(firstFormat, encodedStrings[36]));
            message.append(UpgradeVerificationUtils.addObjectsInReportFormat(encodedStrings[44], queryResults.get(0), true));
        }
        if (secondQueryFound) {
            message.append(String.format(firstFormat, encodedStrings[38]));
            message.append(UpgradeVerificationUtils.addObjectsInReportFormat(encodedStrings[43], queryResults.get(1), true));
        }
        if (thirdQueryFound) {
            message.append(String.format(firstFormat, encodedStrings[35]));
            message.append(UpgradeVerificationUtils.addObjectsInReportFormat(encodedStrings[47], queryResults.get(2), true));
        }
        if (fourthQueryFound) {
            message.append(String.format(firstFormat, encodedStrings[42]));
            message.append(UpgradeVerificationUtils.addObjectsInReportFormat(encodedStrings[29], queryResults.get(3), true));
        }
        if (fifthQueryFound) {
            message.append(String.format(firstFormat, encodedStrings[37]));
            message.append(UpgradeVerificationUtils.addObjectsInReportFormat(encodedStrings[31], queryResults.get(4), true));
        }
        if (sixthQueryFound) {
            // The sixth and seventh sections append their header entry as it is, without
            // String.format.
            message.append(encodedStrings[32]);
            message.append(UpgradeVerificationUtils.addObjectsInReportFormat(encodedStrings[45], queryResults.get(5), true));
        }
        if (seventhQueryFound) {
            message.append(encodedStrings[39]);
            message.append(UpgradeVerificationUtils.addObjectsInReportFormat(encodedStrings[34], queryResults.get(6), true));
        }
        if (eighthQueryFound) {
            message.append(String.format(firstFormat, encodedStrings[48]));
            // Only the eighth section adds two newlines after its list of objects.
            message.append(UpgradeVerificationUtils.addObjectsInReportFormat(encodedStrings[46], queryResults.get(7), true)).append('\n').append('\n');
        }
        if (ninthQueryFound) {
            message.append(String.format(secondFormat, encodedStrings[33]));
            message.append(UpgradeVerificationUtils.addObjectsInReportFormat(encodedStrings[30], queryResults.get(8), true));
        }
        setMessage(message.toString());
        // Severity is always ERROR, no matter which queries or how many of them found rows.
        setSeverity(UpgradeVerificationFailureSeverity.ERROR);
    }

    // Copies the input into a new char array. A one-character input first has that character XORed
    // with 0x31. Together with the position-0 key 19 in decodeString, its net XOR is 0x31 ^ 0x13 =
    // 0x22.
    private static char[] prepareChars(final String message) {
        final char[] ret = message.toCharArray();
        if (ret.length == 1) {
            ret[0] ^= 0x31;
        }
        return ret;
    }

    // XORs each character in place with a key that cycles by position mod 5 through 19, 82, 85, 10
    // and 49. For example, index 7 gives 7 % 5 = 2, so its key is 85. The result is interned, so
    // equal decoded strings share one instance.
    private static String decodeString(final char[] encoded) {
        final char[] result = encoded;
        for (int i = 0, len = result.length; i < len; i++) {
            result[i] = (char) (result[i] ^ (
                    i % 5 == 0 ? 19
                            : i % 5 == 1 ? 82
                            : i % 5 == 2 ? 85
                            : i % 5 == 3 ? 10
                            : 49));
        }
        return new String(result).intern();
    }
}
