/*
 * Runs one query against the IPS domain during the export phase. It passes only when the query
 * returns no rows and otherwise reports a fixed ERROR message. All of its text comes from the
 * strings array.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.QueryUpgradeVerification;

import java.util.List;

import org.springframework.util.CollectionUtils;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION)
public class IpsPrivatePackageUpgradeVerification extends QueryUpgradeVerification {

    /**
     * The four entries are built at class load by xorChars followed by decodeString, then used by
     * index.
     */
    private static final String[] strings = {decodeString(xorChars("")),decodeString(xorChars("")),decodeString(xorChars("")),decodeString(xorChars(""))};

    @Override
    protected String getQuery() {
        // String.format inserts the IPS domain constant into strings[0] through its toString.
        return String.format(strings[0], ObjectsConstants.Domains.IPS_DOMAIN);
    }

    @Override
    protected String[] getParams() {
        return new String[]{strings[3]};
    }

    @Override
    protected boolean verifyQueryResults(List<Object[]> queryResults) {
        // Spring's CollectionUtils.isEmpty is true for null or empty lists, so both cases pass.
        return CollectionUtils.isEmpty(queryResults);
    }

    @Override
    protected void createSeverityAndMessage(List<Object[]> queryResults) {
        // The message is fixed and lists none of the returned rows.
        setMessage(strings[1]);
        setSeverity(UpgradeVerificationFailureSeverity.ERROR);
    }

    @Override
    public String getDisplayName() {
        return strings[2];
    }
    /**
     * XORs a one-character array with 116 and leaves any other length unchanged.
     */
    private static char[] xorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 116);
        }
        return chars;
    }

    // Reverses the XOR encoding of the string constants.
    private static String decodeString(char[] chars) {
        int length;
        char[] buffer;
        // Keys by position mod 5 are 113, 71, 37, 69, 116. A one-char input ends up XORed with 116
        // ^ 113 = 5.
        for (int i = 0; i < (length = (buffer = chars).length); i++) {
            int key;
            switch (i % 5) {
                case 0: key = 113; break;
                case 1: key = 71; break;
                case 2: key = 37; break;
                case 3: key = 69; break;
                default: key = 116;
            }
            buffer[i] = (char) (buffer[i] ^ key);
        }
        return new String(chars).intern();
    }
}
