/*
 * Pre-phase export check for advanced upgrades to a Smart-1 Cloud setup that lets the upgrade
 * continue only when the injected interface reports that the machine is not multi-domain, not a
 * log server and not an SMC backup. If any of those three flags is set, verify returns FAIL_ALL
 * rather than plain FAIL. Display and failure texts come from a two-entry static table built at
 * class load, and the interface must be injected before verify is called.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.verify.UpgradeMethod;
import com.velrino.management.upgrade.common.verify.UpgradeVerification;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationAction;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.anno.RunVerificationPhase;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

@RunVerificationPhase(phase = RunVerificationPhase.Phase.PRE)
@RunVerification(
        phase = UpgradeVerificationActionPhase.EXPORT_ACTION,
        method = UpgradeMethod.ADVANCED,
        setup = UpgradeVerificationSetup.SMART_1_CLOUD)
public class ValidMachineTypeS1CUpgradeVerification implements UpgradeVerification {
    private VersionIndependentInterface versionIndependentInterface;

    private static final String[] messages = {xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor(""))};

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment environment) {
        // PASS needs all three flags false; the && chain stops at the first true flag, so a
        // standalone log server returns FAIL_ALL without isSmcBackup being queried.
        if (!this.versionIndependentInterface.isMultiDomain() && !this.versionIndependentInterface.isLogServer()
                && !this.versionIndependentInterface.isSmcBackup()) {
            return UpgradeVerificationResult.PASS;
        }
        return UpgradeVerificationResult.FAIL_ALL;
    }

    @Override
    public UpgradeVerificationAction[] getVerifyAction() {
        // No corrective actions are offered for this check.
        return new UpgradeVerificationAction[0];
    }

    @Override
    public String getVerificationFailureMessage() {
        // The same table entry is returned whichever of the three flags caused the failure.
        StringBuilder sb = new StringBuilder();
        sb.append(ValidMachineTypeS1CUpgradeVerification.messages[1]);
        return sb.toString();
    }

    @Override
    public String getDisplayName() {
        return messages[0];
    }

    @Override
    public UpgradeVerificationFailureSeverity getVerificationFailureSeverity() {
        return UpgradeVerificationFailureSeverity.ERROR;
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    /**
     * Returns the string's chars as a new array, XORing the character with 0xd only when the input
     * is exactly one character long.
     */
    private static char[] toCharArrayXor(String s) {
        char[] ca = s.toCharArray();
        if (ca.length == 1) {
            ca[0] = (char)((ca[0] ^ 0xd));
        }
        return ca;
    }

    /**
     * XORs each char in place with one of five keys chosen by index mod 5; index 6, for example,
     * uses the case 1 key. The result is interned.
     */
    private static String xorDecode(char[] ca) {
        for (int i = 0, len = ca.length; len > i; i++) {
            // five-value repeating XOR key
            int key;
            switch (i % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 13;
                    break;
            }
            ca[i] = (char) (ca[i] ^ key);
        }
        return new String(ca).intern();
    }
}
