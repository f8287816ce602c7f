/*
 * Checks, during both the export and import upgrade phases, that the machine's license passes
 * validation against at least one entry from a candidate list. The injected version-independent
 * interface decides whether the multi-domain or the standalone list is used. verify tries each
 * candidate in order through CplicUtils.checkLicense and returns PASS as soon as one check does
 * not throw; otherwise it returns FAIL. The interface must be set through its setter before verify
 * runs. All message and display texts come from a static table built at class load by the two
 * private helpers.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.CommandExec;
import com.velrino.management.upgrade.common.CplicUtils;
import com.velrino.management.upgrade.common.verify.UpgradeVerification;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationAction;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

import java.util.Arrays;
import java.util.List;

@RunVerification(
        phase = {UpgradeVerificationActionPhase.EXPORT_ACTION, UpgradeVerificationActionPhase.IMPORT_ACTION})
public abstract class ValidLicenseUpgradeVerification implements UpgradeVerification {
    private VersionIndependentInterface versionIndependentInterface;

    // Fixed-size Arrays.asList views; the standalone list holds three candidates and the
    // multi-domain list four.
    private static final List<String> standaloneLicenses = Arrays.asList(
            new String[] { xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")) });
    private static final List<String> multiDomainLicenses = Arrays.asList(
            new String[] { xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")) });
    // Assigned at the start of each verify call and then passed to every license check made in
    // that call.
    private static boolean multiDomain = false;
    // Index use: 0 is the warning per rejected candidate, 1 the info before each attempt, 2 the
    // error when none pass, 3 the display name, 4 the failure message.
    private static final String[] messages = { xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")) };

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment environment) {
        multiDomain = this.versionIndependentInterface.isMultiDomain();
        List<String> licenses;
        if (multiDomain) {
            licenses = multiDomainLicenses;
        } else {
            licenses = standaloneLicenses;
        }
        boolean isValid = false;
        // A CommandExecException from one candidate is logged with its command output, and the
        // loop moves on, so a single accepted license is enough to pass; a list with no accepted
        // entry leaves isValid false.
        for (String license : licenses) {
            try {
                TdLog.info(messages[1], new Object[] { license });
                CplicUtils.checkLicense(license, multiDomain);
                // Reaching here means checkLicense returned normally; break leaves the remaining
                // candidates untried.
                isValid = true;
                break;
            } catch (CommandExec.CommandExecException ex) {
                TdLog.warn(messages[0], new Object[] { ex.getOutput() });
            }
        }
        if (isValid) {
            return UpgradeVerificationResult.PASS;
        }
        TdLog.error(messages[2]);
        return UpgradeVerificationResult.FAIL;
    }

    @Override
    public UpgradeVerificationAction[] getVerifyAction() {
        // An empty array means this check offers no corrective actions.
        return new UpgradeVerificationAction[0];
    }

    @Override
    public String getVerificationFailureMessage() {
        return messages[4];
    }

    @Override
    public String getDisplayName() {
        return messages[3];
    }

    @Override
    public UpgradeVerificationFailureSeverity getVerificationFailureSeverity() {
        return UpgradeVerificationFailureSeverity.ERROR;
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    // Returns a new char array of the string; only a one-character input has that character XORed
    // with 0x17, while longer input is returned unchanged.
    private static char[] toCharArrayXor(String s) {
        char[] ca = s.toCharArray();
        if (ca.length == 1) {
            ca[0] = (char)((ca[0] ^ 0x17));
        }
        return ca;
    }

    // XORs each char in place with a key picked by index mod 5, so the five keys repeat: indexes 0
    // and 5 use the case 0 key, and index 7 uses the case 2 key; the result is interned.
    private static String xorDecode(char[] ca) {
        for (int i = 0, len = ca.length; len > i; i++) {
            // five-value repeating XOR key
            int key;
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 23;
                    break;
            }
            ca[i] = (char) (ca[i] ^ key);
        }
        return new String(ca).intern();
    }
}
