/*
 * Runs an upgrade-tools script for the target version on a primary management server in an HA
 * setup and reads its exit code. verify records the target version and then hands off to
 * ShellCommandUpgradeVerification. getCommand supplies the script path, and checkCommandSuccess
 * turns the exit code into state that createUpgradeVerificationFailureMessage later reads. The
 * three setters must inject their helpers before verify is called, and the flags and peer list
 * stay on the instance between calls.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.MigrateUtils;
import com.velrino.management.upgrade.common.PsqlUtils;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.ShellCommandUpgradeVerification;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HASyncToPrimaryUpgradeVerification extends ShellCommandUpgradeVerification {

    private VersionIndependentInterface versionIndependentInterface;
    private boolean upgradeToolError = false;
    /**
     * Protected so the info subclass can read it; once set to true it is never set back to false.
     */
    protected boolean lowerVersionFound = false;
    private List<String> unSyncPeers = new ArrayList<>();
    private PsqlUtils psqlUtils;
    private MigrateUtils migrateUtils;
    /**
     * Package-private; verify sets it and getScriptPath reads it.
     */
    String targetVersion;

    private static final String[] messages = {
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))
    };

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment env) {
        // This must come before super.verify, because getScriptPath reads targetVersion when the
        // command and relevance are worked out.
        targetVersion = env.getTargetVersion();
        return super.verify(env);
    }


    private String getScriptPath(){
        String pathToUpgrade = migrateUtils.getUpgradeToolsPath(targetVersion);
        String script = messages[15];
        String program = messages[14];
        // The path is the tools directory, then messages[15], then messages[14], joined with the
        // platform separator.
        return pathToUpgrade + File.separator + script + File.separator + program;
    }

    private boolean isHA(){
        String cmasQuery = messages[18];
        List<?> result = psqlUtils.query(cmasQuery, new String[0]);
        // The query counts as HA only with two or more rows; zero or one row returns false.
        if (result.size() > 1){
            return true;
        }
        return false;
    }

    private boolean isPrimary(){
        if (versionIndependentInterface.isPrimaryManagement(ObjectsConstants.Domains.SYSTEM_DOMAIN)){
            TdLog.info(messages[16], new Object[]{ObjectsConstants.Domains.SYSTEM_DOMAIN});
            return true;
        }
        TdLog.info(messages[17], new Object[]{ObjectsConstants.Domains.SYSTEM_DOMAIN});
        return false;
    }

    private boolean isFileExists(){
        return new File(getScriptPath()).exists();
    }

    private boolean isLowerVersion(){
        String serverVersion = versionIndependentInterface.getServerVersion();
        if (versionIndependentInterface.getOldVersions().contains(serverVersion)){
            this.lowerVersionFound = true;
        }
        return lowerVersionFound;
    }

    protected boolean isRelevant() {
        // Because && short-circuits, isLowerVersion (and so the setting of lowerVersionFound) runs
        // only when the script file exists. The database query and the primary test run only after
        // the earlier tests pass.
        if(isFileExists() && !isLowerVersion() && isHA() && isPrimary()){
            return true;
        }
        return false;
    }

    @Override
    protected String getCommand(){
        return getScriptPath();
    }

    @Override
    protected boolean checkCommandSuccess(){
        // 0 passes, 1 marks a tool error, and 11 loads the unsynced peers. Any other code fails
        // with neither, so the message falls back to the generic text with no peer list.
        switch (commandResult.getExitCode()){
            case 0:
                return true;
            case 1:
                this.upgradeToolError = true;
                return false;
            case 11:
                getUnSyncPeers();
                return false;
            default:
                return false;
        }
    }


    private void getUnSyncPeers() {
        // If the environment variable is unset, getenv returns null and concatenation produces the
        // text "null". The file is then not found, and that failure is logged.
        String resultsFileName = System.getenv(messages[1]);
        String filePath = resultsFileName + File.separator +
                messages[4] + File.separator + messages[0];
        String currentLine;
        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            // Each line, blank ones included, is added as one peer after any entries already in
            // the list.
            while ((currentLine = br.readLine()) != null){
                unSyncPeers.add(currentLine);
            }
        } catch (FileNotFoundException fe){
            TdLog.error(messages[2]);
            TdLog.error(fe.getMessage());
        } catch (IOException ie){
            TdLog.error(messages[3]);
            TdLog.error(ie.getMessage());
        }
    }

    @Override
    protected String createUpgradeVerificationFailureMessage(){
        StringBuilder upgradeVerificationFailureMessage = new StringBuilder();
        // A tool error gives messages[13] plus messages[9]. Otherwise the message is messages[11],
        // followed by the formatted peer list when it is non-empty, and in both cases messages[10]
        // is added at the end.
        if (upgradeToolError){
            upgradeVerificationFailureMessage.append(messages[13]);
            upgradeVerificationFailureMessage.append(messages[9]);
        } else {
            upgradeVerificationFailureMessage.append(messages[11]);
            if (!unSyncPeers.isEmpty()) {
                upgradeVerificationFailureMessage
                        .append(UpgradeVerificationUtils.addStringInReportFormat(messages[12], unSyncPeers));
            }
        }
        upgradeVerificationFailureMessage.append(messages[10]);
        return upgradeVerificationFailureMessage.toString();
    }

    @Override
    protected UpgradeVerificationFailureSeverity createUpgradeVerificationFailureSeverity() {
        // WARNING here; the info subclass returns INFO instead when a lower version was found.
        return UpgradeVerificationFailureSeverity.WARNING;
    }

    @Override
    protected String createUpgradeVerificationFailureMessage(Throwable e) {
        // The detailed text with the command and the exception message goes only to the log; the
        // caller gets messages[8] in report format.
        String failMessage = messages[6] + getCommand() + messages[7] + e.getMessage();
        TdLog.error(failMessage);
        return UpgradeVerificationUtils.failedToRunVerificationReportFormat(messages[8]);
    }

    @Override
    public String getDisplayName() {
        return messages[5];
    }

    /**
     * These collaborators are used without null checks, so each must be set before verify runs.
     */
    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    public void setPsqlUtils(PsqlUtils postgresUtils) {
        this.psqlUtils = postgresUtils;
    }

    public void setMigrateUtils(MigrateUtils migrateUtils) {
        this.migrateUtils = migrateUtils;
    }

    // First step of decoding an encoded string constant
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // One-character inputs get an extra XOR with 0x7b here, before decode.
            chars[0] ^= 0x7b;
        }
        return chars;
    }

    // Decodes an encoded string constant with a repeating five-value XOR key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles by position modulo 5 through 12, 5, 2, 62 and 123.
            switch (i % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
