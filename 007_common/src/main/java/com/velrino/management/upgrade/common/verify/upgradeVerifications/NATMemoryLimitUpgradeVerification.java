/*
 * Checks the server during the export phase by running a query, and passes when the query finds no
 * rows or when the server version reported by the injected version interface lacks the marker in
 * strings[0]. The base class supplies the query and parameters from the decoded string table.
 * verifyQueryResults decides pass or fail, and createSeverityAndMessage builds a warning that
 * lists the offending rows. setVersionIndependentInterface must be called before any query returns
 * rows, because the version check reads that field.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.QueryUpgradeVerification;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION)
public class NATMemoryLimitUpgradeVerification extends QueryUpgradeVerification {

    private final int limit = 2000;
    /**
     * Set only through the setter; isNewVersion dereferences it, so a missing setter call gives a
     * NullPointerException as soon as the query returns rows.
     */
    private VersionIndependentInterface versionInterface;
    /**
     * Built once at class load by passing each literal through toXorCharArray and then
     * xorDecodeToString; every method below picks its text from this table by index.
     */
    private static final String[] strings = {
        xorDecodeToString(toXorCharArray("")),
        xorDecodeToString(toXorCharArray("")),
        xorDecodeToString(toXorCharArray("")),
        xorDecodeToString(toXorCharArray("")),
        xorDecodeToString(toXorCharArray("")),
        xorDecodeToString(toXorCharArray(""))
    };

    @Override
    public String getDisplayName() {
        return strings[1];
    }

    @Override
    protected String getQuery() {
        return strings[2];
    }

    @Override
    protected String[] getParams() {
        return new String[]{strings[5]};
    }

    @Override
    protected boolean verifyQueryResults(List<Object[]> result) {
        // CollectionUtils.isEmpty treats both null and an empty list as no rows. Because of the
        // short-circuit, the version is read only when rows exist.
        return CollectionUtils.isEmpty(result) || isNewVersion();
    }

    @Override
    protected void createSeverityAndMessage(List<Object[]> result) {
        // The report is a fixed prefix followed by the rows as formatted by
        // UpgradeVerificationUtils under the heading strings[4]; the severity is always a warning.
        setMessage(new StringBuilder(strings[3])
                .append(UpgradeVerificationUtils.addObjectsInReportFormat(strings[4], result, false))
                .toString());
        setSeverity(UpgradeVerificationFailureSeverity.WARNING);
    }

    public void setVersionIndependentInterface(final VersionIndependentInterface versionIndependentInterface) {
        this.versionInterface = versionIndependentInterface;
    }

    private boolean isNewVersion() {
        return !this.versionInterface.getServerVersion().contains(strings[0]);
    }

    /**
     * Only a one-character input is changed, by XOR with 66; longer inputs come back as they are.
     */
    private static char[] toXorCharArray(String str) {
        char[] chars = str.toCharArray();
        final int xorMask = 66;
        if (chars.length == 1) {
            chars[0] ^= xorMask;
        }
        return chars;
    }

    /**
     * XORs each character with a cycle of five keys, so index 7 uses keys[7 % 5] = 115, then
     * interns the result.
     */
    private static String xorDecodeToString(char[] encoded) {
        final int[] keys = {51, 105, 115, 108, 66};
        for (int i = 0, len = encoded.length; i < len; i++) {
            encoded[i] ^= keys[i % keys.length];
        }
        return new String(encoded).intern();
    }
}
