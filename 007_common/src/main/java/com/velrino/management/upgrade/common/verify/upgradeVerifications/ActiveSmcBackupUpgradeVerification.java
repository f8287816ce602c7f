/*
 * Export-phase check for MDS and SMC-backup setups with a source version from R81, as set in the
 * annotation. On an SMC backup, verify fails with ERROR when the system domain's management is
 * active and passes otherwise. On any other machine it hands over to the query superclass, whose
 * hooks are the query, its single parameter, an emptiness test on the rows and a report listing
 * them. The failure message and severity are stored through setMessage and setSeverity. The VI
 * must be injected through its setter before verify runs.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.anno.RunVersionRelevancy;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.QueryUpgradeVerification;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION, setup = { UpgradeVerificationSetup.MDS, UpgradeVerificationSetup.SMC_BACKUP }, sourceVersion = @RunVersionRelevancy(fromSourceVersion = "R81"))
public class ActiveSmcBackupUpgradeVerification extends QueryUpgradeVerification {

    // Package-private and set only by the setter; verify dereferences it first, so a missing
    // injection throws NullPointerException.
    VersionIndependentInterface versionIndependentInterface;

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment environment) {

        if (versionIndependentInterface.isSmcBackup()){
            // Only reached on an SMC backup; there the result depends on the system domain's
            // management being active, not on the query.
            if (versionIndependentInterface.isActiveManagement(ObjectsConstants.Domains.SYSTEM_DOMAIN)){
                setMessage(encodedStrings[0]);
                setSeverity(UpgradeVerificationFailureSeverity.ERROR);
                // This failure path sets its own message and severity directly, because the query
                // hooks are never called here.
                return UpgradeVerificationResult.FAIL;
            }
            else {
                return UpgradeVerificationResult.PASS;
            }
        }
        else {
            // On machines that are not an SMC backup, the outcome comes from the query hooks
            // below.
            return super.verify(environment);
        }
    }

    @Override
    protected String getQuery() { return encodedStrings[5]; }

    @Override
    protected String[] getParams() {
        return new String[]{ encodedStrings[3] };
    }

    @Override
    protected boolean verifyQueryResults(List<Object[]> result) {
        // Apache Commons CollectionUtils.isEmpty treats null and an empty list alike, so the check
        // passes only when the query returns no rows.
        return CollectionUtils.isEmpty(result);
    }

    @Override
    protected void createSeverityAndMessage(List<Object[]> result) {

        StringBuilder messageBuilder = new StringBuilder(encodedStrings[2]);
        // Each returned row is appended to the fixed heading in the shared report format.
        messageBuilder.append(UpgradeVerificationUtils.addObjectsInReportFormat(encodedStrings[1], result, false));

        setMessage(messageBuilder.toString());
        setSeverity(UpgradeVerificationFailureSeverity.ERROR);
    }

    @Override
    public String getDisplayName() {
        return encodedStrings[4]; }

    /**
     * Setter for the VI instance.
     * @param versionIndependentInterface VI instance
     */
    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface){
        this.versionIndependentInterface = versionIndependentInterface;
    }
    // Decoded once at class load; the message, query, parameter and display name are read from it
    // by index.
    private static final String[] encodedStrings = {decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars(""))};
    // first step of decoding an obfuscated string constant
    private static char[] toKeyedChars(String str) {
        char[] chars = str.toCharArray();
        // A one-character input is XORed here once before the positional XOR in decodeChars.
        if(chars.length == 1)
            chars[0] = (char) (chars[0] ^ 109);
        return chars;
    }
    // XORs each character with a five-value rotating key
    private static String decodeChars(char[] token) {
        for(int i = 0, max = token.length; max > i; i++) {
            char k;
            // The key repeats every five characters, so index 6 uses case 1.
            switch(i % 5) {
                case 0:
                    k = 56;
                    break;
                case 1:
                    k = 46;
                    break;
                case 2:
                    k = 116;
                    break;
                case 3:
                    k = 81;
                    break;
                case 4:
                    k = 109;
                    break;
                default:
                    throw new AssertionError();
            }
            token[i] = (char) (token[i] ^ k);
        }
        return new String(token).intern();
    }
}
