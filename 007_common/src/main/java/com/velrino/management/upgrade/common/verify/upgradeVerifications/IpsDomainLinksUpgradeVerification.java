/*
 * Runs two queries during the export phase and passes only when both return no rows; otherwise it
 * builds an ERROR message with one report section per query that found rows. verifyQueryResults
 * records which queries had rows in two flags, and createSeverityAndMessage reads those flags, so
 * it has to run after verifyQueryResults on the same results. The setter must supply
 * versionInterface before any message is built. isRelevant limits the check to setups where a flag
 * file exists and the active CMA string is non-empty.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.FlagsFileHandler;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.MultipleQueryUpgradeVerification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION)
public class IpsDomainLinksUpgradeVerification extends MultipleQueryUpgradeVerification {

    /**
     * Both flags start false and are overwritten on every verifyQueryResults call. Message
     * building later reads them.
     */
    private boolean hasFirstQueryRows = false;
    private boolean hasSecondQueryRows = false;
    /**
     * This field is dereferenced in createSeverityAndMessage whenever a query has rows. It must be
     * set through setVersionIndependentInterface before then.
     */
    private VersionIndependentInterface versionInterface;
    /**
     * Every entry is built once at class load by passing through prepareChars and then
     * decodeString. The queries, parameters, message parts, display name and flag-file name are
     * all taken from this array by index.
     */
    private static final String[] strings = {decodeString(prepareChars("")),decodeString(prepareChars("")),decodeString(prepareChars("")),decodeString(prepareChars("")),decodeString(prepareChars("")),decodeString(prepareChars("")),decodeString(prepareChars("")),decodeString(prepareChars("")),decodeString(prepareChars("")),decodeString(prepareChars("")),decodeString(prepareChars("")),decodeString(prepareChars("")),decodeString(prepareChars("")),decodeString(prepareChars(""))};

    @Override
    protected List<String> getQueries() {
        // Query order matters: getParams and verifyQueryResults address the results by position 0
        // and 1.
        List<String> queries = new ArrayList<>();

        queries.add(String.format(strings[13],getEnv().getActiveCmasAsString(),strings[12]));
        // Fills five format arguments in order: two empty strings, the data domain name, the
        // active CMAs and strings[11]. They must line up with the placeholders in strings[10].
        queries.add(String.format(strings[10],"","",ObjectsConstants.Domains.CHECK_POINT_DATA_DOMAIN.toString(),getEnv().getActiveCmasAsString(),strings[11]));
        return queries;
    }

    @Override
    protected List<String[]> getParams() {
        // Supplies one parameter array per query, in the same order as getQueries.
        return Arrays.asList(new String[]{strings[5],strings[6]},new String[]{strings[4],strings[7]});
    }

    @Override
    protected boolean verifyQueryResults(List<List<Object[]>> queryResults) {
        // Commons CollectionUtils.isEmpty treats null as empty, so a null result list counts as
        // having no rows.
        hasFirstQueryRows = !CollectionUtils.isEmpty(queryResults.get(0));
        hasSecondQueryRows = !CollectionUtils.isEmpty(queryResults.get(1));
        // The check passes only if neither query returned rows.
        return !hasFirstQueryRows && !hasSecondQueryRows;
    }

    @Override
    protected void createSeverityAndMessage(List<List<Object[]>> queryResults) {
        StringBuilder sb = new StringBuilder();
        if(hasFirstQueryRows){
            sb.append(strings[3]);
            sb.append(UpgradeVerificationUtils.addObjectsInReportFormat(strings[1],queryResults.get(0),versionInterface.isMultiDomain()));
        }
        if(hasSecondQueryRows) {
            // The newline is added only when the first section was already written, so a single
            // section has no leading blank line.
            if (hasFirstQueryRows)
                sb.append("\n");
            sb.append(strings[2]);
            sb.append(UpgradeVerificationUtils.addObjectsInReportFormat(strings[0],queryResults.get(1),versionInterface.isMultiDomain()));
        }
        setMessage(sb.toString());
        // Any returned row, from either query, makes the failure an ERROR.
        setSeverity(UpgradeVerificationFailureSeverity.ERROR);
    }

    @Override
    public String getDisplayName() {
        return strings[8];
    }

    @Override
    public boolean isRelevant() {
        String activeCmasAsString = getEnv().getActiveCmasAsString();
        return FlagsFileHandler.exists(strings[9]) && (!activeCmasAsString.isEmpty());
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionInterface) {
        this.versionInterface = versionInterface;
    }
    /**
     * Only a one-character array is changed, by XOR with 14; any other length is returned as is.
     */
    private static char[] prepareChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 14);
        }
        return chars;
    }

    // Reverses the XOR encoding of the string constants.
    private static String decodeString(char[] chars) {
        int length;
        char[] buffer;
        // Each char is XORed in place with a key chosen by position mod 5: 62, 26, 62, 40, 14,
        // repeating. For example, index 7 gives 7 % 5 = 2, so the key is 62. For a one-char input,
        // the XOR with 14 in prepareChars and this XOR with 62 combine to a net XOR of 48.
        for (int i = 0; i < (length = (buffer = chars).length); i++) {
            int key;
            switch (i % 5) {
                case 0: key = 62; break;
                case 1: key = 26; break;
                case 2: key = 62; break;
                case 3: key = 40; break;
                default: key = 14;
            }
            buffer[i] = (char) (buffer[i] ^ key);
        }
        return new String(chars).intern();
    }
}
