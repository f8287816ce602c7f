/*
 * Runs a shell command on every setup during the export phase and treats any output as a failure,
 * so only silent, empty output passes. A failure is always a warning with a fixed message from the
 * decoded string table. The command text, display name and message all come from that table, which
 * is decoded once when the class loads.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.ShellCommandUpgradeVerification;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION, setup = UpgradeVerificationSetup.ALL)
public class NumberOfCoresVerification extends ShellCommandUpgradeVerification {
    private static final String[] strings = {
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars(""))
    };

    @Override
    protected boolean checkCommandSuccess() {
        // Any output at all, even a single blank line, makes the check fail.
        return commandResult.getOutput().isEmpty();
    }

    @Override
    protected String createUpgradeVerificationFailureMessage() {
        // The builder only copies strings[1] and adds nothing to it.
        return new StringBuilder(strings[1]).toString();
    }

    @Override
    protected String getCommand() {
        return strings[2];
    }

    @Override
    public String getDisplayName() {
        return strings[0];
    }

    @Override
    protected UpgradeVerificationFailureSeverity createUpgradeVerificationFailureSeverity() {
        return UpgradeVerificationFailureSeverity.WARNING;
    }

    /**
     * When the command throws, the message is empty, so the exception's details do not appear in
     * the report.
     */
    @Override
    protected String createUpgradeVerificationFailureMessage(Throwable exception) {
        return "";
    }

    /**
     * XOR with 116 applies only to a one-character input.
     */
    private static char[] xorToChars(String str) {
        char[] chars = str.toCharArray();
        final int xorMask = 116;
        if (chars.length == 1) {
            chars[0] ^= xorMask;
        }
        return chars;
    }

    /**
     * Key index cycles with period five, so characters 0 and 5 share key 80; the result is
     * interned.
     */
    private static String decodeString(char[] encoded) {
        final int[] keys = {80, 125, 109, 95, 116};
        for (int i = 0, len = encoded.length; i < len; i++) {
            encoded[i] ^= keys[i % keys.length];
        }
        return new String(encoded).intern();
    }
}
