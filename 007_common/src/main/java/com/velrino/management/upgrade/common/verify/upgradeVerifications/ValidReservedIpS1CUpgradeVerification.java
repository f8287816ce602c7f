/*
 * Export-phase check for advanced upgrades to a Smart-1 Cloud setup that extends
 * QueryUpgradeVerification, supplying its query, query parameters, pass rule and failure-message
 * builder. Multi-domain machines are skipped; for all others verify is delegated to the parent. A
 * query result with no rows passes, while any rows produce a message built from the first row with
 * ERROR severity. Texts come from a seven-entry static table built at class load.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.verify.UpgradeMethod;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.QueryUpgradeVerification;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@RunVerification(
        phase = UpgradeVerificationActionPhase.EXPORT_ACTION,
        method = UpgradeMethod.ADVANCED,
        setup = UpgradeVerificationSetup.SMART_1_CLOUD)
public class ValidReservedIpS1CUpgradeVerification extends QueryUpgradeVerification {
    private VersionIndependentInterface versionIndependentInterface;
    private static final String[] messages = {xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")) };

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment environment) {
        // Multi-domain machines get SKIP rather than PASS, so no query runs for them.
        return this.versionIndependentInterface.isMultiDomain() ? UpgradeVerificationResult.SKIP : super.verify(environment);
    }

    @Override
    protected String getQuery() {
        // Entry 6 is used as a String.format pattern with two extra arguments.
        return String.format(messages[6], "", "");
    }

    @Override
    protected String[] getParams() {
        // Builds a fresh array on each call, holding entries 0 and 1 in that order.
        String[] params = new String[] {messages[0], messages[1]};
        return params;
    }

    @Override
    protected boolean verifyQueryResults(List<Object[]> result) {
        // CollectionUtils.isEmpty is true for both null and empty lists, so only a result
        // containing at least one row fails.
        return CollectionUtils.isEmpty(result);
    }

    @Override
    protected void createSeverityAndMessage(List<Object[]> result) {
        String name = messages[2];
        // Requires at least one row with two or more columns; only the first row's second column
        // is reported.
        String value = result.get(0)[1].toString();
        // The message is entry 3 formatted with the name, followed by entry 4 formatted with the
        // found value.
        StringBuilder format = new StringBuilder(String.format(messages[3], name));
        format.append(String.format(messages[4], value));
        this.setMessage(format.toString());
        this.setSeverity(UpgradeVerificationFailureSeverity.ERROR);
    }

    @Override
    public String getDisplayName() {
        return messages[5];
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    /**
     * Returns a new char array of the string, XORing the character with 0x65 only when the input
     * is a single character.
     */
    private static char[] toCharArrayXor(String s) {
        char[] ca = s.toCharArray();
        if (ca.length == 1) {
            ca[0] = (char)((ca[0] ^ 0x65));
        }
        return ca;
    }

    /**
     * XORs each char in place with a key chosen by index mod 5, so positions 4 and 9 share the
     * default key, then interns the result.
     */
    private static String xorDecode(char[] ca) {
        for (int i = 0, len = ca.length; len > i; i++) {
            // five-value repeating XOR key
            int key;
            switch (i % 5) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 101;
                    break;
            }
            ca[i] = (char) (ca[i] ^ key);
        }
        return new String(ca).intern();
    }
}
