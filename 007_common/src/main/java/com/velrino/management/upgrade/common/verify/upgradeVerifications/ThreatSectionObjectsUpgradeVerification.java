/*
 * Export-phase query verification that provides only its query, one parameter, a result check and
 * a failure text, leaving execution to the inherited QueryUpgradeVerification logic.
 * verifyQueryResults accepts only a null or empty result. Any other result sets a fixed message
 * with ERROR severity.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.QueryUpgradeVerification;

import java.util.List;

import org.springframework.util.CollectionUtils;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION)
public class ThreatSectionObjectsUpgradeVerification extends QueryUpgradeVerification {

    private static final String[] messages = new String[]{
            /* 0 */ decodeString(decodeChars("")),
            /* 1 */ decodeString(decodeChars("")),
            /* 2 */ decodeString(decodeChars("")),
            /* 3 */ decodeString(decodeChars("")),};

    @Override
    protected String getQuery() {
        // The query from messages[2] is paired with the single parameter messages[1] from
        // getParams.
        return messages[2];
    }

    @Override
    protected String[] getParams() {
        return new String[] { messages[1] };
    }

    @Override
    protected boolean verifyQueryResults(List<Object[]> results) {
        // Spring's CollectionUtils.isEmpty treats null the same as an empty list, so both are
        // accepted.
        return CollectionUtils.isEmpty(results);
    }

    @Override
    protected void createSeverityAndMessage(List<Object[]> previewMoves) {
        // The returned rows are ignored; the message is the same whatever was found and lists no
        // objects.
        setMessage(messages[3]);
        setSeverity(UpgradeVerificationFailureSeverity.ERROR);
    }

    @Override
    public String getDisplayName() {
        // Returned as is from the static table built at class load.
        return messages[0];
    }

    /**
     * Only a one-character string is altered here, by XOR with a fixed key; other lengths pass
     * through unchanged.
     */
    private static char[] decodeChars(String s) {
            char[] a = s.toCharArray();
            if (a.length == 1) {
                    a[0] ^= 87;
            }
            return a;
    }
    
    /**
     * Each char is XORed in place with a key chosen by its index modulo 5, so the keys repeat
     * every five chars; the result is interned.
     */
    private static String decodeString(char[] a) {
            char x = 87;
            int sz = a.length;
            for (int i = 0; i < sz; i++) {
                    switch (i % 5) {
                case 0:
                    x = 30;
                    break;
                case 1:
                    x = 37;
                    break;
                case 2:
                    x = 56;
                    break;
                case 3:
                    x = 22;
                    break;
                default:
                    x = 87;
                    break;
                }
                    a[i] ^= x;
            }
            return new String(a).intern();
    }
}
