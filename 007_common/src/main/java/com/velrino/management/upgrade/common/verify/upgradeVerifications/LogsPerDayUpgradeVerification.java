/*
 * Runs an external script during the export phase that writes log counts to a temporary file, then
 * checks whether the second count is at least 30 percent of the first, rounded up. verify stores
 * the target version, finds the script (trying a fallback location) and picks the last migrate
 * argument, then hands over to the shell-command base class. That class calls getCommand and
 * checkCommandSuccess. verifyCommandOutput fills the count fields, and the failure-message and
 * severity methods later read them together with runFailed. All literal text is produced at
 * runtime by the two private XOR helpers at the end.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.common.MigrateUtils;
import com.velrino.management.upgrade.common.verify.UpgradeMethod;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.ShellCommandUpgradeVerification;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION,
        setup = { UpgradeVerificationSetup.MDS, UpgradeVerificationSetup.SMC },
        method = UpgradeMethod.ADVANCED)
public class LogsPerDayUpgradeVerification extends ShellCommandUpgradeVerification {

    private static final CPLogger logger = new CPLogger(LogsPerDayUpgradeVerification.class);

    // Set by verifyCommandOutput and read again by createUpgradeVerificationFailureMessage, so
    // they must be filled before a report is built.
    private int totalLogCount = 0;
    private int keptLogCount = 0;
    private int maxAllowedCount = 0;
    // Holds the rounded-up numbers read from the output file, in file order; index 0 is the total
    // and index 1 the kept count.
    private List<Integer> counts = new ArrayList<Integer>();

    private MigrateUtils migrateUtils;
    String targetVersion;
    private String toolPath;

    protected String migrateArgs;
    protected String tarGzPath;
    protected String lastMigrateArg;

    // Every command fragment writes to this path, and it is deleted after reading or after a
    // nonzero exit.
    private String outputFilePath = System.getenv(decodeString(xorToChars(""))) + File.separator +
            decodeString(xorToChars("")) + File.separator + decodeString(xorToChars(""));
    private String scriptPath = System.getenv(decodeString(xorToChars("")))
                                                                                           + decodeString(xorToChars(""));
    // Marks that the check could not run properly, which turns the report into the generic
    // failed-to-run text and the severity into WARNING.
    boolean runFailed = false;

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment environment) {
        // Stored first because getCommand and the failure message both build text from the target
        // version.
        targetVersion = environment.getTargetVersion();

        // ensure the script exists, if not seek it in a different location
        if (!new File(scriptPath).exists()) {
            // Second location for the script, tried only when the first path does not exist.
            scriptPath = System.getenv(
                    decodeString(xorToChars("")))
                    + decodeString(xorToChars(""));

            if (!new File(scriptPath).exists()) {
                // There is no early return here; the command still runs and the flag only changes
                // how a failure is reported.
                runFailed = true;
            }
        }

        tarGzPath = environment.getTarGzPath();
        migrateArgs = environment.getMigrateArgs();

        String removeRegex = decodeString(xorToChars(""));
        // The check is skipped when there are no migrate arguments or when they contain neither of
        // the two marker strings.
        if (Strings.isNullOrEmpty(migrateArgs) ||
                (!migrateArgs.contains(decodeString(xorToChars(""))) &&
                        !migrateArgs.contains(decodeString(xorToChars(""))))) {
            return UpgradeVerificationResult.SKIP;
        }

        // After the matches of removeRegex are removed, the text is split on single spaces, so "a
        // b" gives "a", "" and "b"; blank atoms are ignored and "b" is kept as the last argument.
        String[] migrateArgAtoms = migrateArgs.replaceAll(removeRegex, "").trim().split(" ");
        for (String atom : migrateArgAtoms) {
            if (!atom.trim().isEmpty()) {
                lastMigrateArg = atom;
            }
        }

        return super.verify(environment);
    }

    @Override
    public String getDisplayName() {
        return decodeString(xorToChars(""));
    }

    @Override
    protected String getCommand() {
        // migrateUtils must be injected through setMigrateUtils before this runs, otherwise the
        // call throws a NullPointerException.
        String folder = migrateUtils.getUpgradeToolsPath(targetVersion);

        toolPath = folder + File.separator + decodeString(xorToChars("")) + File.separator + decodeString(xorToChars(""));

        String commandFormat = scriptPath + decodeString(xorToChars(""));
        String tarFileFormat = decodeString(xorToChars(""));

        String tempMigrateArg = decodeString(xorToChars(""));
        StringBuilder cmdWithDebugFile = new StringBuilder();

        // No migrate argument: pass empty values
        if (Strings.isNullOrEmpty(lastMigrateArg)) {
            tempMigrateArg = "";
            lastMigrateArg = "";
        }
        tarGzPath = tarGzPath.substring(0, tarGzPath.lastIndexOf(""));

        // Six fragments are appended in total (this one, the tar line and four period lines),
        // matching the six lines verifyCommandOutput requires.
        cmdWithDebugFile.append(String.format(commandFormat, toolPath, tempMigrateArg, lastMigrateArg, outputFilePath));
        cmdWithDebugFile.append(String.format(tarFileFormat, tarGzPath, outputFilePath));
        // one count per period: 10, 30, 90 and 365
        cmdWithDebugFile.append(String.format(commandFormat, toolPath, decodeString(xorToChars("")), 10, outputFilePath));
        cmdWithDebugFile.append(String.format(commandFormat, toolPath, decodeString(xorToChars("")), 30, outputFilePath));
        cmdWithDebugFile.append(String.format(commandFormat, toolPath, decodeString(xorToChars("")), 90, outputFilePath));
        cmdWithDebugFile.append(String.format(commandFormat, toolPath, decodeString(xorToChars("")), 365, outputFilePath));

        return cmdWithDebugFile.toString();
    }

    @Override
    protected boolean checkCommandSuccess() {
        // Only exit code 0 leads to parsing the output; any other code counts as failing to run.
        int exitCode = commandResult.getExitCode();
        if (exitCode == 0) {
            return verifyCommandOutput();
        }
        // getCommand is rebuilt here just for the log line, so it also recomputes toolPath and
        // tarGzPath.
        TdLog.info(logger, decodeString(xorToChars("")), getCommand(), exitCode);
        runFailed = true;
        new File(outputFilePath).delete();
        return false;
    }

    private boolean verifyCommandOutput() {
        BufferedReader br = null;
        File fileToDelete = new File(outputFilePath);

        try {
            // Each line must be a number, and a non-numeric line throws NumberFormatException out
            // of this method. An IOException stops the reading and keeps the counts read so far.
            br = new BufferedReader(new FileReader(outputFilePath));
            String line;
            while ((line = br.readLine()) != null) {
                // round up the value that we got, 1.5=>2
                counts.add((int) Math.ceil(Double.parseDouble(line)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (br != null) {
                br.close();
            }
            fileToDelete.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Any count other than six, for example from a partial read, fails the check.
        if (counts == null || counts.size() != 6) {
            return false;
        }

        totalLogCount = counts.get(0);
        keptLogCount = counts.get(1);
        // For a total of 1000 this gives 300, so a kept count of 250 fails and 300 passes; for a
        // total of 7 it gives ceil(2.1) = 3.
        maxAllowedCount = (int) Math.ceil(totalLogCount * 0.3);

        // The second count must be at least 30% of the first
        if (maxAllowedCount <= keptLogCount) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    protected String createUpgradeVerificationFailureMessage() {
        // When the check could not run, the detailed count text is replaced by the shared
        // failed-to-run report.
        if (runFailed) {
            return UpgradeVerificationUtils.failedToRunVerificationReportFormat();
        }
        StringBuilder msg = new StringBuilder();
        String linePrefix = decodeString(xorToChars("")), singleLineformat = decodeString(xorToChars(""));

        msg.append(decodeString(xorToChars("")));
        msg.append(String.format(decodeString(xorToChars(""))
                , maxAllowedCount, tarGzPath));
        msg.append(decodeString(xorToChars("")));
        msg.append(decodeString(xorToChars("")));
        msg.append(decodeString(xorToChars("")));
        msg.append(linePrefix).append(decodeString(xorToChars("")));
        msg.append(linePrefix).append(decodeString(xorToChars("")));
        msg.append(linePrefix).append(String.format(decodeString(xorToChars("")), targetVersion));
        msg.append(decodeString(xorToChars("")));

        // Only when all six counts were read
        if (counts.size() == 6) {
            // Each period line shows 30 percent of that period's count, rounded up; a count of 41
            // shows ceil(12.3) = 13.
            msg.append(String.format(singleLineformat, decodeString(xorToChars("")), (int)Math.ceil(counts.get(2) * 0.3)));
            msg.append(String.format(singleLineformat, decodeString(xorToChars("")), (int)Math.ceil(counts.get(3) * 0.3)));
            msg.append(String.format(singleLineformat, decodeString(xorToChars("")), (int)Math.ceil(counts.get(4) * 0.3)));
            msg.append(String.format(singleLineformat, decodeString(xorToChars("")), (int)Math.ceil(counts.get(5) * 0.3)));
            msg.append(String.format(singleLineformat, decodeString(xorToChars("")), maxAllowedCount));
        }

        return msg.toString();
    }

    @Override
    protected UpgradeVerificationFailureSeverity createUpgradeVerificationFailureSeverity() {
        // A failure to run is only a warning, while a failed ratio check is an error.
        if (runFailed) {
            return UpgradeVerificationFailureSeverity.WARNING;
        }
        return UpgradeVerificationFailureSeverity.ERROR;
    }

    @Override
    protected String createUpgradeVerificationFailureMessage(Throwable e) {
        // Logs the command and the exception message, then returns null instead of a report text.
        TdLog.error(logger, decodeString(xorToChars("")) + this.getCommand()
                + decodeString(xorToChars("")) + e.getMessage());
        return null;
    }

    public void setMigrateUtils(MigrateUtils i_MigrateUtils) {
        migrateUtils = i_MigrateUtils;
    }

    // string decoding helpers
    private static char[] xorToChars(String input){
        // Only a one-character input has that character XORed with 0x14; any other input is
        // returned unchanged as a char array.
        char[] str = input.toCharArray();
        if(str.length == 1){
            str[0] = (char)(str[0] ^ 0x14);
        }
        return str;
    }

    private static String decodeString(char[] cArr) {
        int i = 0;
        int length = cArr.length;
        char[] cArr2 = cArr;
        while (length > i) {
            // XORs each character in place with a key that repeats every five positions (37, 79,
            // 57, 27, 20), then returns the interned result.
            cArr2[i] = (char) (cArr2[i] ^ (i % 5 == 0 ? 37 : i % 5 == 1 ? 79 : i % 5 == 2 ? 57 : i % 5 == 3 ? 27 : 20));
            i++;
        }
        return new String(cArr2).intern();
    }
}
