/*
 * Export-phase check for the CPUSE upgrade method. It supplies a query through getQuery and one
 * parameter through getParams, judges the returned rows in verifyQueryResults, and builds the
 * failure text and severity in createSeverityAndMessage. The QueryUpgradeVerification base class
 * decides when these hooks are called. No rows means a pass; otherwise the result depends on the
 * blink hotfix take from the static MigrateUtils reaching 70. MigrateUtils and
 * VersionIndependentInterface must be injected before the hooks run.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.MigrateUtils;
import com.velrino.management.upgrade.common.verify.UpgradeMethod;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.QueryUpgradeVerification;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION, method = UpgradeMethod.CPUSE)
public class CertsKeyCpuseUpgradeVerification extends QueryUpgradeVerification {
    private static final CPLogger logger = new CPLogger(
        CertsKeyCpuseUpgradeVerification.class);

    /**
     * Static and shared by all instances, and null until setMigrateUtils is called.
     */
    private static MigrateUtils migrateUtils;
    private VersionIndependentInterface versionIndependentInterface;
    /**
     * The threshold is inclusive, so a take of exactly 70 passes.
     */
    private final int minimumHfVersion = 70;
    /**
     * Built at class load by mask then decode. Index 6 is the query, index 0 its parameter, and
     * the other indexes are log and report texts.
     */
    private static final String[] strings = { 
            decode(mask("")), 
            decode(mask("")), 
            decode(mask("")), 
            decode(mask("")), 
            decode(mask("")), 
            decode(mask("")), 
            decode(mask("")),
            decode(mask(""))
            };

    @Override
    protected String getQuery() {
        return CertsKeyCpuseUpgradeVerification.strings[6];
    }

    @Override
    protected String[] getParams() {
        // A new one-element array is built on each call, so no caller can change another caller's
        // copy.
        return new String[] {CertsKeyCpuseUpgradeVerification.strings[0]};
    }

    @Override
    protected boolean verifyQueryResults(List<Object[]> sqlResults) {
        // CollectionUtils.isEmpty treats null and an empty list alike, so no rows or no result at
        // all means the check passes.
        if (CollectionUtils.isEmpty(sqlResults)) {
            return true;
        }
        TdLog.info(logger, strings[4]);
        // Once any row is returned, the outcome depends on the installed take: "75" passes, "60"
        // fails, and null or non-numeric text fails.
        String blinkHfTake = migrateUtils.getBlinkHfTake();
        TdLog.info(strings[3], blinkHfTake);
        if (blinkHfTake == null) {
            return false;
        }
        try {
            int blinkHfTakeInt = Integer.parseInt(blinkHfTake);
            if (blinkHfTakeInt >= minimumHfVersion) {
                return true;
            } else {
                return false;
            }
        } catch (NumberFormatException e) {
            TdLog.error(logger, strings[5]);
            return false;
        }
    }

    @Override
    protected void createSeverityAndMessage(List<Object[]> failureObjects) {
        // Starts from the index-1 text. Only in a multi-domain setup are the failing rows
        // appended, formatted by UpgradeVerificationUtils together with the index-2 text.
        StringBuilder message = new StringBuilder(strings[1]);
        if (versionIndependentInterface.isMultiDomain()) {
            message.append(UpgradeVerificationUtils.addObjectsInReportFormat(strings[2], failureObjects, false));
        }
        setMessage(message.toString());
        // Severity is ERROR in both single-domain and multi-domain setups.
        setSeverity(UpgradeVerificationFailureSeverity.ERROR);
    }

    @Override
    public String getDisplayName() {
        return strings[7];
    }

    /**
     * Being static, this assignment changes the helper for every instance.
     */
    public static void setMigrateUtils(MigrateUtils migrateUtils) {
        CertsKeyCpuseUpgradeVerification.migrateUtils = migrateUtils;
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    // First step of the string decoding: single-character strings get an extra XOR
    private static char[] mask(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // A lone character is XORed with 0x72 here and then with 73 by decode's index-0 key.
            chars[0] ^= 0x72;
        }
        return chars;
    }

    // Second step of the string decoding: XOR with a five-value rotating key
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int index = 0; index < length; index++) {
            char ch = chars[index];
            int key;
            // Five keys repeat in turn by position, so characters 0 and 5 use the same key, 73.
            switch (index % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[index] = (char) (ch ^ key);
        }
        // Interning makes equal decoded texts share one pooled String.
        return new String(chars).intern();
    }
}
