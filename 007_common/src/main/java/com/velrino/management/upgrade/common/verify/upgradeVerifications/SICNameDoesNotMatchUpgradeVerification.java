/*
 * Checks that each object returned by a query has a name that agrees with the name embedded in its
 * SIC name. verifyQueryResults passes every result row to compareNameToSICName, which adds lines
 * to the errors list. The check passes only when both the errors and the warnings lists are empty.
 * createSeverityAndMessage reads the same lists to choose the severity and build the report, so
 * verifyQueryResults must have run first on the same instance.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationHaState;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.QueryUpgradeVerification;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION, haState = UpgradeVerificationHaState.ACTIVE)
public class SICNameDoesNotMatchUpgradeVerification extends QueryUpgradeVerification {

    /**
     * The pattern must match the whole SIC name; its first capturing group is the part compared
     * with the object name.
     */
    private final Pattern sicNamePattern = Pattern.compile(strings[3]);
    /**
     * Filled by compareNameToSICName across all rows and read by createSeverityAndMessage; each
     * mismatch adds two lines, a summary and a detail.
     */
    private final List<String> errors = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();
    private final String sicNameSeparator = strings[4];

    /**
     * @return String The verification depiction and display name.
     **/
    @Override
    public String getDisplayName() {

        return strings[21];
    }

    /**
     * @return String The verification query.
     **/
    @Override
    protected String getQuery() {

        return strings[22];
    }

    @Override
    protected String[] getParams() {
        // Query parameters, passed in this order.
        return new String[] {
                strings[20],
                strings[18],
                strings[19]
        };
    }

    @Override
    protected boolean verifyQueryResults(List<Object[]> result) {

        for (Object[] obj : result) {
            // Each row must hold the name, SIC name and description as Strings in columns 0 to 2;
            // any other type throws ClassCastException.
            String name = (String) obj[0];
            String fullSicName = (String) obj[1];
            String objectDescription = (String) obj[2];
            compareNameToSICName(name, fullSicName, objectDescription);
        }

        return errors.isEmpty() && warnings.isEmpty();
    }

    @Override
    protected void createSeverityAndMessage(
            List<Object[]> result) {

        // Severity starts at WARNING and rises to ERROR if any error was recorded. The header is
        // strings[8] formatted with strings[5], followed by the errors section and then the
        // warnings section.
        setSeverity(UpgradeVerificationFailureSeverity.WARNING);


        StringBuilder builder = new StringBuilder(String.format(strings[8], strings[5]));

        if (!errors.isEmpty()) {
            setSeverity(UpgradeVerificationFailureSeverity.ERROR);
            builder.append(UpgradeVerificationUtils.addStringInReportFormat(strings[7], errors));
        }

        if (!warnings.isEmpty()) {
            builder.append(UpgradeVerificationUtils.addStringInReportFormat(strings[6], warnings));
        }

        setMessage(builder.toString());
    }

    private void compareNameToSICName(String name, String sicName, String objectDescription) {

        // A missing name is reported as an error without looking at the SIC name.
        if (name == null) {
            errors.add(String.format(strings[9], objectDescription));
            return;
        }

        // The name is escaped so it can be compared with the SIC name. sicName must be non-null,
        // because Pattern.matcher throws on null.
        name = sicEscapeString(name);
        String message = String.format(strings[16], name, objectDescription);
        Matcher matcher = sicNamePattern.matcher(sicName);

        // A SIC name that does not fit the pattern adds two error lines: the mismatch message and
        // the raw SIC name.
        if (!matcher.matches()) {
            errors.add(message);
            errors.add(strings[13] + sicName);
            return;
        }

        String sicNameNoPrefix = matcher.group(1);

        // A captured part exactly equal to strings[12] is accepted whatever the object's name.
        if (sicNameNoPrefix.compareTo(strings[12]) == 0)
            return;

        // Strip the 8 character prefix before comparing with the object name
        boolean hasPrefix = sicNameNoPrefix.startsWith(strings[14]);

        if (hasPrefix) {
            // A prefix with nothing after it is an error. For example, an 11-character captured
            // part that starts with strings[14] keeps its last 3 characters, which must then equal
            // the escaped name exactly, case included.
            if (sicNameNoPrefix.length() == 8) {
                errors.add(message);
                errors.add(strings[11] + sicNameNoPrefix + "");
                return;
            }
            sicNameNoPrefix = sicNameNoPrefix.substring(8);
        }

        if (sicNameNoPrefix.compareTo(name) != 0) {
            errors.add(message);
            errors.add(strings[15] + sicNameNoPrefix + strings[10] + name + strings[17]);
        }
    }

    /**
     * Three steps run in order: matches of regex strings[2] are removed, matches of regex
     * strings[1] are replaced with strings[0] under replaceAll's replacement rules, and double
     * quotes become single quotes.
     */
    private String sicEscapeString(String value) {
        return value.replaceAll(strings[2], "").replaceAll(strings[1], strings[0]).replace('"', '\'');
    }

    private static char[] prepareChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1) chars[0] ^= 0x57;
        return chars;
    }

    /**
     * Each character is XORed with a key picked by its index mod 5, and index 4 keeps the default
     * key that prepareChars also applies to one-character inputs.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, tmpLength = chars.length; i < tmpLength; ++i) {
            int key = 0x57;
            switch (i % 5) {
                case 0:
                    key = 0x70;
                    break;
                case 1:
                    key = 0x36;
                    break;
                case 2:
                    key = 0x17;
                    break;
                case 3:
                    key = 0x11;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }

    private static final String[] strings = new String[]{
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
}
