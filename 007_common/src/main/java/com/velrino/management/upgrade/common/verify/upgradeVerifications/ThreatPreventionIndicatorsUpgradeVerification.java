/*
 * Export-phase verification that fails when a query returns any rows, but only after confirming
 * through a separate query that the target table exists. verify stores the environment, passes at
 * once when the inherited isRelevant() is false, then runs the existence check and the main query
 * through psqlUtils2. Non-empty results are turned into a message and ERROR severity through the
 * inherited setters. setPsqlUtils must run before verify, because both queries go through the
 * field it sets.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.upgrade.common.PsqlUtils;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.QueryUpgradeVerification;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION)
public class ThreatPreventionIndicatorsUpgradeVerification extends QueryUpgradeVerification {
    /**
     * The override stores the injected PsqlUtils here rather than passing it to the superclass.
     */
    private PsqlUtils psqlUtils2;
    /**
     * Overwritten on every verify call.
     */
    private UpgradeVerificationEnvironment environment;

    private static final String[] messages = new String[]{
            /* 0 */ decodeString(decodeChars("")),
            /* 1 */ decodeString(decodeChars("")),
            /* 2 */ decodeString(decodeChars("")),
            /* 3 */ decodeString(decodeChars("")),
            /* 4 */ decodeString(decodeChars("")),
            /* 5 */ decodeString(decodeChars("")),
            /* 6 */ decodeString(decodeChars("")),};

    @Override
    public void setPsqlUtils(PsqlUtils psqlUtils) {
        this.psqlUtils2 = psqlUtils;
    }

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment environment) {
        this.environment = environment;
        // Irrelevant environments pass without running either query.
        if(!isRelevant()) return UpgradeVerificationResult.PASS;
        boolean valid;
        // When the existence check is false the main query is never run and the result is PASS.
        if(getIfTableExists()){
            List<Object[]> fetchedPreviewMoves = this.psqlUtils2.query(getQuery(), getParams());
            // valid is true only for a null or empty result list.
            valid = verifyQueryResults(fetchedPreviewMoves);
            if (!valid) {
                // The message is built from the same rows that failed, before FAIL is returned.
                createSeverityAndMessage(fetchedPreviewMoves);
                return UpgradeVerificationResult.FAIL;
            }
        }

        return UpgradeVerificationResult.PASS;
    }

    /**
     * Runs messages[2] with messages[3] as its single parameter and reads the first column of the
     * first row, so the query is expected to return at least one row.
     */
    private boolean getIfTableExists() {
        String query = messages[2];
        String[] params = new String[]{messages[3]};
        List<Object[]> dbResult = this.psqlUtils2.query(query, params);
        return dbResult.get(0)[0].equals("");
    }

    @Override
    protected String getQuery() {
        // String.format with no arguments still parses format specifiers, so a literal percent
        // sign in the query would have to be written as a doubled percent sign.
        return String.format(messages[0]);
    }

    @Override
    protected String[] getParams() {
        return new String[]{messages[4]};
    }

    @Override
    protected boolean verifyQueryResults(List<Object[]> results) {
        // Commons Collections isEmpty is true for both null and an empty list.
        return CollectionUtils.isEmpty(results);
    }

    @Override
    protected void createSeverityAndMessage(List<Object[]> previewMoves) {
        // messages[6] becomes the heading, and each row adds only its first column, because domain
        // names are turned off.
        StringBuilder message = new StringBuilder(messages[5]);
        String IsmDefinedIps = UpgradeVerificationUtils.addObjectsInReportFormat(messages[6], previewMoves, false);
        message.append(IsmDefinedIps);
        setMessage(message.toString());
        setSeverity(UpgradeVerificationFailureSeverity.ERROR);
    }

    @Override
    public String getDisplayName() {
        return messages[1];
    }

    /**
     * Changes only a one-character input, XORing its single char with a fixed key; longer strings
     * are returned unchanged.
     */
    private static char[] decodeChars(String s) {
            char[] a = s.toCharArray();
            if (a.length == 1) {
                    a[0] ^= 61;
            }
            return a;
    }
    
    /**
     * XORs each char in place with one of five keys picked by position modulo 5, then interns the
     * result.
     */
    private static String decodeString(char[] a) {
            char x = 61;
            int sz = a.length;
            for (int i = 0; i < sz; i++) {
                    switch (i % 5) {
                case 0:
                    x = 52;
                    break;
                case 1:
                    x = 103;
                    break;
                case 2:
                    x = 126;
                    break;
                case 3:
                    x = 86;
                    break;
                default:
                    x = 61;
                    break;
                }
                    a[i] ^= x;
            }
            return new String(a).intern();
    }
}
