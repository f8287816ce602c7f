/*
 * Runs a shell command during export for source versions from R80.30 on and passes only when the
 * command exits with the success code and its output equals the empty constant. Otherwise the
 * output lines are turned into a report listing file paths. verify stores the target version
 * before the base class calls getCommand, and both getCommand and the messages build on that
 * version. Every text constant comes from the strings table, which is filled once at class load by
 * the XOR helpers at the end.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.anno.RunVersionRelevancy;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.ShellCommandUpgradeVerification;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks whether the inspect files of the source version were modified.
 * Implemented as a shell command.
 */
@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION,
        setup = { UpgradeVerificationSetup.MDS, UpgradeVerificationSetup.SMC },
        sourceVersion =
                @RunVersionRelevancy(fromSourceVersion = "R80.30")
)
public class ModifiedInspectFilesUpgradeVerification extends ShellCommandUpgradeVerification {

    private static final String empty = "";
    private static final String unusedText = decodeString(xorToChars(""));

    private String targetVersion;

    // Indexed table of runtime-built text; the methods below refer to entries only by index, so
    // reordering the entries changes every command and message.
    private static final String[] strings = {
            /* 0 */ decodeString(xorToChars("")),
            /* 1 */ decodeString(xorToChars("")),
            /* 2 */ decodeString(xorToChars("")),
            /* 3 */ decodeString(xorToChars("")),
            /* 4 */ decodeString(xorToChars("")),
            /* 5 */ decodeString(xorToChars("")),
            /* 6 */ decodeString(xorToChars("")),
            /* 7 */ decodeString(xorToChars("")),
            /* 8 */ decodeString(xorToChars("")),
            /* 9 */ decodeString(xorToChars("")),
            /* 10 */ decodeString(xorToChars("")),
            /* 11 */ decodeString(xorToChars("")),
            /* 12 */ decodeString(xorToChars("")),
            /* 13 */ decodeString(xorToChars("")),
            /* 14 */ decodeString(xorToChars("")),
            /* 15 */ decodeString(xorToChars("")),
            /* 16 */ decodeString(xorToChars("")),
            /* 17 */ decodeString(xorToChars("")),
            /* 18 */ decodeString(xorToChars("")),
    };

    @Override
    public String getDisplayName() {
        return strings[14];
    }

    @Override
    protected String getCommand() {
        // Builds a file path from the target version, and whether that file exists decides which
        // of the two commands runs.
        String args = strings[2] + targetVersion + strings[5];
        String commandSuffix;

        File argsFile = new File(args);
        if (argsFile.exists()) {
            args += strings[1];
            args += strings[7];
            // When the file exists, the command is that path followed by entries 1, 7 and 4;
            // otherwise it is entry 6 alone.
            commandSuffix = args + strings[4];
        }
        else {
            commandSuffix = strings[6];
        }

        TdLog.info(strings[3], commandSuffix);

        return commandSuffix;
    }

    @Override
    protected String createUpgradeVerificationFailureMessage() {
        String formattedFileList;

        try {
            // Any exception while reading or parsing the output falls back to a line naming the
            // command, so a report is still produced.
            String upgradeCommandOutput = commandResult.getOutput();
            formattedFileList = parseUtilityOutput(upgradeCommandOutput);
        }
        catch (Exception e) {
            TdLog.error(strings[11], getCommand(),
                    e.getStackTrace());
            formattedFileList = strings[10] + getCommand();
        }

        // The final text is entry 12, the target version, entry 13 and then the formatted file
        // list.
        String msg = strings[12] + targetVersion + strings[13] +
                formattedFileList;
        return msg;
    }

    @Override
    protected UpgradeVerificationFailureSeverity createUpgradeVerificationFailureSeverity() {
        return UpgradeVerificationFailureSeverity.WARNING;
    }

    @Override
    protected boolean checkCommandSuccess() {
        // Both conditions must hold; a success exit code with any other output still fails and
        // leads to the file-list report.
        if (commandResult.getExitCode() == getSuccessExitCode() &&
                commandResult.getOutput().equals(empty)) { //No output == pass!
            return true;
        }

        return false;
    }

    @Override
    protected String createUpgradeVerificationFailureMessage(Throwable e) {
        // Logs the command and the exception message, then reports the shared failed-to-run text
        // instead of a file list.
        TdLog.error(strings[18] + getCommand() +
                strings[17] + e.getMessage());

        return UpgradeVerificationUtils.failedToRunVerificationReportFormat();
    }

    // splits a line made of two parts into one entry per word of the second part;
    // returns null when the line does not have exactly two parts
    private List<String> parseUnitUtilityOutputList(String line) {
        List<String> formattedFileList = new ArrayList<>();
        String[] lineSplit = line.split(empty);

        if (lineSplit.length == 2) {
            // Each space-separated word of the second part becomes its own entry, prefixed by the
            // path taken from the first part and wrapped in entries 16 and 15.
            for (String extraFile : lineSplit[1].split(" ")) {
                formattedFileList.add(extractPath(lineSplit[0])
                        + strings[16] + extraFile + strings[15]);
            }
            return formattedFileList;
        }
        return null;
    }

    // returns file list from utility output
    private String parseUtilityOutput(String output) {
        StringBuilder fileListBuilder = new StringBuilder();
        List<String> singleFileList = new ArrayList<>();
        List<String> unitFileList = new ArrayList<>();

        // Lines that split into two parts go to the unit list, and every other line adds a single
        // path.
        String[] outputParts = output.split("\n");
        for (String part : outputParts) {
            List<String> retVal = parseUnitUtilityOutputList(part);
            if (retVal != null) {
                unitFileList.addAll(retVal);
            }
            else {
                singleFileList.add(extractPath(part)); // one file though extra info maybe attached
            }
        }

        // The unit section is always appended, even when empty, while the single-file section is
        // added only when it has entries.
        fileListBuilder.append(UpgradeVerificationUtils.addStringInReportFormat(strings[8], unitFileList));
        if (!singleFileList.isEmpty()) {
            fileListBuilder.append(UpgradeVerificationUtils.addStringInReportFormat(strings[9], singleFileList));
        }
        return fileListBuilder.toString();
    }

    // returns the first word starting with strings[0]
    private String extractPath(String line) {
        // The first word of the line that starts with entry 0 is returned, so later matching words
        // are ignored.
        for (String word : line.split(" ")) {
            if (word.startsWith(strings[0])) {
                return word;
            }
        }

        // no match - use the first part of the line
        return line.split(empty)[0];
    }

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment env) {
        // Must be stored before super.verify, because the base class calls getCommand, which
        // builds its path from this version.
        targetVersion = env.getTargetVersion();
        return super.verify(env);
    }

    // string decoding helpers
    private static char[] xorToChars(String input){
        // Only a one-character input has that character XORed with 0x28; longer or empty input is
        // returned unchanged.
        char[] str = input.toCharArray();
        if(str.length == 1){
            str[0] = (char)(str[0] ^ 0x28);
        }
        return str;
    }

    private static String decodeString(char[] cArr) {
        int i = 0;
        int length = cArr.length;
        char[] cArr2 = cArr;
        while (length > i) {
            // XORs each character in place with a key that repeats every five positions (109, 23,
            // 69, 31, 40), then returns the interned result.
            cArr2[i] = (char) (cArr2[i] ^ (i % 5 == 0 ? 109 : i % 5 == 1 ? 23 : i % 5 == 2 ? 69 : i % 5 == 3 ? 31 : 40));
            i++;
        }
        return new String(cArr2).intern();
    }
}
