/*
 * Checks during the export phase whether the management server is standalone, for the setup and
 * method given in its annotation, and reports a standalone server as a failure with warning
 * severity. The standalone flag comes from a VersionIndependentInterface injected through the
 * setter, so that setter must run before verify. Display name and failure text are taken by index
 * from a static table that is decoded once when the class loads.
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
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

/**
 *
 * Upgrade verification that fails, with a warning severity, when the
 * management server is a standalone
 *
 */
@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION, setup = {
        UpgradeVerificationSetup.SMART_1_CLOUD
}, method = UpgradeMethod.ADVANCED)
public class ValidStandAloneMigrationS1CUpgradeVerification implements UpgradeVerification {

    // Built once at class initialisation, with each entry run through toXoredChars and then
    // decodeXored; the getters select entries by index, so reordering the entries changes which
    // text each getter returns.
    private static final String[] messages = new String[] {
            decodeXored(toXoredChars("")),
            decodeXored(toXoredChars("")),
            decodeXored(toXoredChars("")) };
    private VersionIndependentInterface versionIndependentInterface;

    @Override
    public String getDisplayName() {
        return messages[2];
    }

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment upgradeVerificationEnvironment) {
        // Dereferences the injected interface, so verify depends on setVersionIndependentInterface
        // having been called first; a FAIL here is reported at the WARNING severity returned
        // below.
        if (this.versionIndependentInterface.isStandalone()) {
            return UpgradeVerificationResult.FAIL;
        } else {
            return UpgradeVerificationResult.PASS;
        }
    }

    @Override
    public UpgradeVerificationAction[] getVerifyAction() {
        // Offers no follow-up actions and returns an empty array rather than null.
        return new UpgradeVerificationAction[0];
    }

    @Override
    public String getVerificationFailureMessage() {
        StringBuilder result = new StringBuilder();
        // Failure text is entry 1 followed directly by entry 0, with no separator added between
        // them.
        result.append(messages[1]).append(messages[0]);
        return result.toString();
    }

    @Override
    public UpgradeVerificationFailureSeverity getVerificationFailureSeverity() {
        return UpgradeVerificationFailureSeverity.WARNING;
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    // Only a one-character input is altered, by XOR with a fixed character; empty or longer inputs
    // are returned unchanged as a fresh char array.
    private static char[] toXoredChars(String password) {
        char[] xoredChars = password.toCharArray();
        if (xoredChars.length == 1) {
            xoredChars[0] ^= 'r';
        }
        return xoredChars;
    }

    private static String decodeXored(char[] xoredChars) {
        int i = 0;
        // Each character is XORed in place with the key character at i modulo the key length, so
        // the five-character key repeats every five positions; applying the same XOR again
        // restores the input, and an empty array gives an empty string.
        for (int length = xoredChars.length; length > i; i++) {
            xoredChars[i] = (char) (xoredChars[i] ^ "k2#9r".charAt(i % "k2#9r".length()));
        }
        // intern returns the pooled instance, so equal decoded texts share a single String object.
        return new String(xoredChars).intern();
    }
}
