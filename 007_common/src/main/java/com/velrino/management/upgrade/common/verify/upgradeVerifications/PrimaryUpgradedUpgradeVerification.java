/*
 * Checks whether the primary management has already been upgraded to the target version by running
 * a shell command against the primary's IP and reading its exit code and output. verify first
 * skips the check when isRelevant says so. It then copies the primary IP, the IP-changed flag and
 * the target version from the environment into fields and hands off to
 * ShellCommandUpgradeVerification.verify. getCommand and checkCommandSuccess read those fields,
 * and checkCommandSuccess records the outcome in boolean flags that the failure-message and
 * severity methods read afterwards. setVersionIndependentInterface must be called before verify,
 * because isRelevant dereferences that interface.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.FlagsFileHandler;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.ShellCommandUpgradeVerification;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;
import com.google.common.base.Strings;

import java.nio.file.Paths;

public abstract class PrimaryUpgradedUpgradeVerification extends ShellCommandUpgradeVerification {
    /**
     * Registry accessor used only by isRelevant; it stays null until
     * setVersionIndependentInterface is called.
     */
    private VersionIndependentInterface versionInterface;
    /**
     * Indicates if the primary management reported the target version of the upgrade
     */
    protected boolean versionMatched = false;
    /**
     * Indicates if the command ended with exit code 5
     */
    boolean primaryNotReady = false;
    /**
     * Indicates if the verification failed
     */
    boolean verificationFailed = false;
    /**
     * Indicates if the IP of the primary management changed
     */
    boolean primaryIpChanged = false;
    /**
     * Filled by verify from the environment and spliced into the command by getCommand, so verify
     * must run before getCommand.
     */
    private String primaryIp = "";
    /**
     * Filled by verify; checkCommandSuccess looks for it directly after strings[14] in the command
     * output.
     */
    private String targetVersion = "";
    private static final CPLogger logger = new CPLogger(PrimaryUpgradedUpgradeVerification.class);

    /**
     * Instance field read from the static table, which is ready because static initialisation
     * completes before any instance exists. It is returned when the check could not be carried out
     * and when the command threw.
     */
    private final String failureMessage3 = UpgradeVerificationUtils.failedToRunVerificationReportFormat(PrimaryUpgradedUpgradeVerification.strings[9]);

    /**
     * Executes the specific verification checking using a shell command.
     *
     * @return The result of the upgrade verification execution.
     **/
    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment upgradeVerificationEnvironment) {

        // A setup that is not relevant passes without any command being run.
        if (!isRelevant()) {
            TdLog.info(strings[8]);
            return UpgradeVerificationResult.PASS;
        }

        String primaryName = upgradeVerificationEnvironment.getPrimaryName();
        primaryIp = upgradeVerificationEnvironment.getPrimaryIp();

        // A missing IP or name fails at once without running the command, and setting
        // verificationFailed makes the report use failureMessage3 at WARNING severity.
        if (Strings.isNullOrEmpty(primaryIp) || Strings.isNullOrEmpty(primaryName)) {
            TdLog.error(strings[7], primaryName, primaryIp);
            verificationFailed = true;
            return UpgradeVerificationResult.FAIL;
        }

        primaryIpChanged = upgradeVerificationEnvironment.isPrimaryChangedIp();
        targetVersion = upgradeVerificationEnvironment.getTargetVersion();

        // The fields set above are read later by getCommand and checkCommandSuccess during the
        // base class's run.
        return super.verify(upgradeVerificationEnvironment);
    }

    /**
     * gets the command to run!
     * @return cmd command as string
     */
    @Override
    protected String getCommand() {

        // If the environment variable named by strings[18] is unset, getenv returns null and
        // Paths.get throws NullPointerException. The joined path is followed by strings[20], the
        // primary IP and strings[19].
        String showUpgradeCmd = Paths.get(System.getenv(strings[18]), strings[16], strings[17])
                + strings[20]
                + primaryIp
                + strings[19];

        return showUpgradeCmd;

    }

    /**
     * @return String The verification failure message.
     */
    @Override
    protected String createUpgradeVerificationFailureMessage() {

        // Order matters here, because a check that could not run outranks the other outcomes. Exit
        // code 5 gives strings[4] if the primary's IP changed and strings[6] otherwise. Any
        // remaining failure, such as exit 0 with the wrong version, gives strings[5].
        if (verificationFailed) {
            return failureMessage3;
        }

        if (primaryNotReady) {

            if (primaryIpChanged) {
                return strings[4];
            }

            return strings[6];

        } else {
            return strings[5];
        }
    }

    /**
     * creates failure message from exception
     * @param throwable - throwable excpetion
     * @return failure message
     */
    @Override
    protected String createUpgradeVerificationFailureMessage(Throwable throwable) {
        // Any exception is reported with the same text as a check that could not run.
        return failureMessage3;
    }

    /**
     * @return UpgradeVerificationFailureSeverity The verification failure severity level.
     * @see UpgradeVerificationFailureSeverity
     */
    @Override
    protected UpgradeVerificationFailureSeverity createUpgradeVerificationFailureSeverity() {

        // A check that could not run is only a warning; a primary that is not ready or reports
        // another version is an error.
        if (verificationFailed) {
            return UpgradeVerificationFailureSeverity.WARNING;
        } else {
            return UpgradeVerificationFailureSeverity.ERROR;
        }

    }

    /**
     * check command success
     *
     * @return bool
     */
    @Override
    protected boolean checkCommandSuccess() {

        int exitCode = commandResult.getExitCode();

        // Exit 5 marks the primary as not ready, exit 0 leads to parsing the output, and any other
        // code sets verificationFailed. For example, exit 0 whose output contains strings[11] but
        // not strings[14] followed by the target version returns false without setting a flag, so
        // the report is strings[5] at ERROR.
        if (exitCode == 5) {

            primaryNotReady = true;
            TdLog.info(strings[10], primaryIpChanged);
            return false;
        }
        else if (exitCode == 0) {
            String output = commandResult.getOutput();
            TdLog.info(strings[13], output);

            if (output.indexOf(strings[11]) != -1) {
                if (output.indexOf(strings[14] + targetVersion) != -1) {
                    versionMatched = true;
                    return true;
                }

                versionMatched = false;
                return false;
            } else {
                // Output without strings[11] counts as a check that could not run, not as a
                // version mismatch.
                TdLog.info(strings[15], output, getCommand());
                verificationFailed = true;
                return false;
            }
        } else {
            // command failed with another exit code
            TdLog.info(strings[12], getCommand(), exitCode);
            verificationFailed = true;
            return false;
        }

    }

    /**
     * @return String The verification display and depiction name.
     **/
    @Override
    public String getDisplayName() {

        return strings[3];

    }

    /**
     * A registry value at {strings[1], strings[0]} that is present but empty makes the check
     * irrelevant; a null or non-empty value falls through. After that the check is relevant only
     * while the flag file named by strings[2] does not exist.
     */
    protected boolean isRelevant() {

        String[] tmpArr =
                new String[]{strings[1],strings[0]};

        String isMds = versionInterface.getValueFromRegistryByPath(tmpArr);

        if (isMds != null && isMds.equals("")) return false;

        String MGMT_PostUpgradeFlag = strings[2];

        return !FlagsFileHandler.exists(MGMT_PostUpgradeFlag);
    }

    public void setVersionIndependentInterface(VersionIndependentInterface verInterface) {
        versionInterface = verInterface;
    }

    /**
     * Gives decodeString a mutable copy; a one-character input is XORed here with the default key
     * before decodeString XORs it again.
     */
    private static char[] prepareChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1) chars[0] ^= 0x11;
        return chars;
    }

    /**
     * Each character is XORed with a key chosen by its index mod 5, and index 4 keeps the default
     * key. The result is interned.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, tmpLength = chars.length; i < tmpLength; ++i) {
            int key = 0x11;
            switch (i % 5) {
                case 0:
                    key = 0x25;
                    break;
                case 1:
                    key = 0x2e;
                    break;
                case 2:
                    key = 0x58;
                    break;
                case 3:
                    key = 0x19;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }

    /**
     * Built once at class load; every message, command part and registry key above is read from
     * here by index, so reordering the entries changes behaviour.
     */
    private static final String[] strings =
    {
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars(""))
    };

}
