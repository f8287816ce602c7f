/*
 * Checks, before an upgrade, that the primary server's address is reachable and accepted, by
 * running a shell command built from the primary IP and an optional leading IP. verify fills the
 * shared fields in order: primaryIp, then leadingIp, then the exit code of a separate probe
 * command, then whether the registry's remote address equals primaryIp. After that it hands off to
 * the superclass verify. The success check, the failure text and the severity are all derived from
 * those fields and from the main command's exit code. Exit code 3 or a non-zero probe selects
 * connectivity advice, and exit code 5 selects step-by-step setup advice.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.is.cpprod.CpprodUtils;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.CommandExec;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.ShellCommandUpgradeVerification;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;
import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses must call setVersionIndependentInterface before verify, because getICAipFromSecondary
 * and the leadingIp fallback both dereference that interface.
 */
public abstract class SICValidatorUpgradeVerification extends ShellCommandUpgradeVerification {


    private VersionIndependentInterface versionIndependentInterface;
    private static final String spareText;
    private static final String[] stringTable;
    private static final String sicConfigPath;
    private static final String commandPath;
    /**
     * Rebuilt on each call to createUpgradeVerificationFailureMessage, so it holds only the advice
     * lines for the current outcome.
     */
    private List<String> instructions = new ArrayList<String>();
    private String primaryIp;
    private String leadingIp;
    /**
     * Stays 0 until executeCurlCliCommand runs, and any non-zero value makes the verification fail
     * and its severity ERROR.
     */
    private int curlExitCode;
    /**
     * Starts true so that a run which never reaches verifyICAip is not reported as an address
     * mismatch.
     */
    private boolean ipMatches = true;

    /**
     * Collects the text of setup problems found before the command runs, and
     * createUpgradeVerificationFailureMessage returns it unchanged whenever failed is set.
     */
    private String accumulatedErrors = "";
    private boolean failed = false;
    /**
     * This instance initializer can index stringTable because the static block below has already
     * filled it when the class was loaded.
     */
    private final String failedToRunMessage = UpgradeVerificationUtils.failedToRunVerificationReportFormat(stringTable[72]);

    private String secondaryIp;
    /**
     * Reads the remote address from the registry, and verifyICAip compares the result with
     * primaryIp.
     */
    private String getICAipFromSecondary(){
        return  versionIndependentInterface.getValueFromRegistryByPath(CpprodUtils.Question.REMOTE_SIC_IP.getPath());
    }

    /**
     * Appends the connectivity advice after whatever instructions already holds; the single line
     * ending in primaryIp names the address the user has to reach.
     */
    private void initListOfConnectivityInstructions(){

        instructions.add(stringTable[49]);
        instructions.add(stringTable[53]);
        instructions.add(stringTable[50]);
        instructions.add(stringTable[54]);
        instructions.add(stringTable[55]);
        instructions.add(stringTable[48]+primaryIp);
        instructions.add(stringTable[51]);
        instructions.add(stringTable[52]);
    }


    /**
     * Numbers each top-level step with instructionCounter and puts its detail lines unnumbered
     * beneath it. With both a serial number and a name present the steps run 1 to 5, and with an
     * empty name an extra step makes them 1 to 6.
     */
    private void initListOfSICInstructions(){

        String stepNumber = stringTable[43];
        String serialNo = getSerialNumber();
        String cnName = getCnName();

        int instructionCounter = 0;

        instructions.add(stringTable[29]);
        if(Strings.isNullOrEmpty(serialNo)){
            instructions.add( (++instructionCounter) + stringTable[34] +
                    sicConfigPath + stringTable[21]);
        }else{
            instructions.add( (++instructionCounter) + stringTable[46]);
            instructions.add(  stringTable[41] + serialNo);
        }

        if(Strings.isNullOrEmpty(cnName)) {

            // The fixed placeholder replaces the empty name so that the later line built from
            // cnName still has text to show.
            cnName = stringTable[37];

            instructions.add((++instructionCounter) + stringTable[32]);
            instructions.add(stringTable[23]);
            instructions.add(stringTable[25]);
            instructions.add(stringTable[38]);
            instructions.add(stringTable[24]);
        }

        instructions.add( (++instructionCounter) + stringTable[42]);
        instructions.add( stringTable[36] + cnName + stringTable[31] + stepNumber);

        instructions.add(  (++instructionCounter) + stringTable[39]);
        instructions.add( stringTable[30] + stepNumber);
        instructions.add( stringTable[45] + sicConfigPath);

        instructions.add( (++instructionCounter) + stringTable[26]);
        instructions.add(  stringTable[28]);

        instructions.add( (++instructionCounter) + stringTable[27]);
        instructions.add( stringTable[33] + primaryIp + stringTable[44] +
                                                stringTable[22] + leadingIp + stringTable[40] + stringTable[35]);
    }


    /**
     * @return - The name of the verification that will be presented to the users via the verification operation's log.
     */
    @Override
    public String getDisplayName() {
        return stringTable[56];
    }

    /**
     * @return - The command that should be executed. This is the same command that could be executed alone via the operating system's command prompt manually.
     */
    @Override
    protected String getCommand() {
        // With leadingIp null, ipParam stays empty and the command is commandPath, a fixed piece,
        // primaryIp and two more fixed pieces, with no leading-IP part at all.
        String ipParam = "";
        if(leadingIp != null) {
            ipParam = stringTable[67] + leadingIp + stringTable[68];
        }
        return commandPath + stringTable[71]+primaryIp+ stringTable[69] + ipParam + stringTable[70];
    }

    /**
     * instructions is cleared first, before the early return, so advice from an earlier call never
     * leaks into this report.
     */
    @Override
    protected String createUpgradeVerificationFailureMessage() {
        StringBuilder failureReport = new StringBuilder();
        String fixHeader = "";
        int sicExitCode = commandResult.getExitCode();
        String mainProblemHeader = stringTable[59];
        List<String> mainProblemBodyList = new ArrayList<>();
        instructions.clear();

        // Setup errors take precedence, and in that case the main command's exit code is not
        // examined.
        if(failed){
            return accumulatedErrors;
        }

        // The probe is checked first, so a failed probe selects connectivity advice even when the
        // main command exited with 5. Any other exit code adds no advice and leaves fixHeader
        // empty.
        if(curlExitCode != 0 || sicExitCode == 3){
            initListOfConnectivityInstructions();
            fixHeader = stringTable[58];
            mainProblemBodyList.add(stringTable[61]);
        }
        else if (sicExitCode == 5){
            initListOfSICInstructions();
            fixHeader = stringTable[62];
            mainProblemBodyList.add(stringTable[57]);
        }


        // The mismatch line is added on top of either branch, so a report can describe both a
        // command failure and an address mismatch.
        if(!ipMatches){
            mainProblemBodyList.add(stringTable[63] + secondaryIp + stringTable[65] + primaryIp + stringTable[60]);
        }

        failureReport.append(stringTable[66]).append(UpgradeVerificationUtils.addStringInReportFormat(mainProblemHeader, mainProblemBodyList));
        failureReport.append(UpgradeVerificationUtils.addStringInReportFormat( fixHeader, instructions)).append(stringTable[64]);
        return failureReport.toString();
    }

    @Override
    protected UpgradeVerificationFailureSeverity createUpgradeVerificationFailureSeverity() {
        // Severity follows the same order as the message: setup errors give WARNING, a failed
        // probe or exit code 3 gives ERROR, and everything else, exit code 5 included, gives
        // WARNING.
        int sicExitCode = commandResult.getExitCode();
        if(failed){
            return UpgradeVerificationFailureSeverity.WARNING;
        } else if(curlExitCode != 0 || sicExitCode == 3){
            return UpgradeVerificationFailureSeverity.ERROR;
        }
        return UpgradeVerificationFailureSeverity.WARNING;
    }

    /**
     * @param runtimeException
     * @return - The failure message to be presented to the user when running the verification failed.
     */
    @Override
    protected String createUpgradeVerificationFailureMessage(Throwable runtimeException) {
        return failedToRunMessage;
    }

    /**
     * Runs the shell command through the interpreter, with the serial-number query built around
     * sicConfigPath, and returns its whole output. If execution throws, the error is logged and
     * null is returned, which initListOfSICInstructions treats like an empty serial number.
     */
    protected String getSerialNumber(){
        String output = null;
        String getSerialNumber = stringTable[8] + sicConfigPath + stringTable[10];
        CommandExec cmd = new CommandExec(new String[]{stringTable[9], stringTable[7], getSerialNumber}, true);
        try {
            output = cmd.run().getOutput();
        }
        catch (CommandExec.CommandExecException e) {
            TdLog.error(stringTable[11], getSerialNumber, e);
        }

        return output;
    }

    /**
     * Returns null when the lookup or the split throws, after logging, and the caller then
     * substitutes the placeholder name.
     */
    protected String getCnName(){
        String cnName = null;

        try {
            cnName = CpprodUtils.cpProdGetValue("", CpprodUtils.Question.MY_SIC_NAME);
            cnName = cnName.split("")[0];
        }
        catch (Exception e) {
            TdLog.error(stringTable[20], e);
        }

        return cnName;
    }

    /**
     * The probe command is a format string with primaryIp filled in, run through the same
     * interpreter-style argument array as getSerialNumber, and only its exit code is kept.
     */
    private void executeCurlCliCommand(){
        String curlCommand = String.format(stringTable[5], primaryIp);
        CommandExec cmd = new CommandExec(new String[]{stringTable[2], stringTable[4], curlCommand}, true);
        try {
            curlExitCode = cmd.run().getExitCode();
            TdLog.info(stringTable[6], curlCommand, curlExitCode);
        }
        catch (CommandExec.CommandExecException e) {
            TdLog.error(stringTable[3], curlCommand , e);
            curlExitCode = 0;
        }
    }

    /**
     * Reads the leading IP in one of two ways. When shouldChangeContext is true it takes the first
     * trimmed line of a file under a directory named by an environment variable; otherwise it
     * reads another environment variable.
     */
    private void initLeadingIp() {
        if (shouldChangeContext()) {
            String firstLine = Paths.get( System.getenv(stringTable[17]), stringTable[13], stringTable[14]).toString();
            try {
                File f = new File(firstLine);
                if(f.exists() == false){
                    TdLog.warn(stringTable[15], firstLine);
                    // A newline is added only if an earlier error is already recorded, so the
                    // collected errors appear one per line with no leading blank line.
                    if(failed){
                        accumulatedErrors += "\n";
                    }
                    accumulatedErrors += String.format(stringTable[16], firstLine);
                    failed = true;
                }else{
                    leadingIp = Files.readFirstLine(f, StandardCharsets.UTF_8).trim();
                }
            } catch (IOException e) {
                TdLog.error(stringTable[18], firstLine);
                if(failed){
                    accumulatedErrors+="\n";
                }
                accumulatedErrors += String.format(stringTable[12], firstLine);
                failed = true;
            }
        }else {
            leadingIp = System.getenv(stringTable[19]);
        }
        // This runs after either branch, including after a missing file, so the current management
        // server's IPv4 address fills in whenever no value was found. If that object is also null,
        // leadingIp stays null and getCommand leaves out its IP part.
        if (leadingIp == null) {
            CpNetworkObject cpNetworkObject = versionIndependentInterface.getCurrentMds();
            if(cpNetworkObject != null){
                leadingIp = cpNetworkObject.getIpAddress4();
            }
        }
    }

    @Override
    protected boolean checkCommandSuccess() {
        // Success needs all three at once: the probe exited with 0, the superclass accepted the
        // main command's result, and the registry address matched primaryIp.
        if (curlExitCode != 0 || !super.checkCommandSuccess() || !ipMatches) {
            return false;
        }
        return true;
    }

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment upgradeEnvironment) {
        String primaryName = upgradeEnvironment.getPrimaryName();
        primaryIp = upgradeEnvironment.getPrimaryIp();
        // A missing name or IP ends the run at once with FAIL and sets failed. In that case no
        // probe, no address check and no command are run.
        if(Strings.isNullOrEmpty(primaryIp) || Strings.isNullOrEmpty(primaryName)){
            TdLog.error(stringTable[47], primaryName, primaryIp);
            failed = true;
            return UpgradeVerificationResult.FAIL;
        }

        // The order matters: initLeadingIp must set leadingIp before the superclass builds the
        // command, and the probe and address check must set their fields before
        // checkCommandSuccess reads them.
        initLeadingIp();
        executeCurlCliCommand();
        verifyICAip(upgradeEnvironment);

        return super.verify(upgradeEnvironment);
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface){
        this.versionIndependentInterface = versionIndependentInterface;
    }

    public void verifyICAip(UpgradeVerificationEnvironment upgradeEnvironment){
        primaryIp =   upgradeEnvironment.getPrimaryIp();
        secondaryIp = getICAipFromSecondary();
        // An empty or missing registry value is recorded as a setup error and as a mismatch, which
        // makes the result fail with WARNING severity and a message of accumulatedErrors.
        if(Strings.isNullOrEmpty(secondaryIp)){
            TdLog.error(stringTable[1], secondaryIp);
            accumulatedErrors += stringTable[0];
            failed = true;
            ipMatches = false;
        }else{
            ipMatches = secondaryIp.equals(primaryIp);
        }
    }

    // All text constants are stored XOR-encoded and decoded when the class is loaded.
    static {
        // The 73 slots match the highest index used, 72, which failedToRunMessage reads.
        String[] strings = new String[73];
        spareText = decodeString(xorToChars(""));
        strings[0] = decodeString(xorToChars(""));
        strings[1] = decodeString(xorToChars(""));
        strings[2] = decodeString(xorToChars(""));
        strings[3] = decodeString(xorToChars(""));
        strings[4] = decodeString(xorToChars(""));
        strings[5] = decodeString(xorToChars(""));
        strings[6] = decodeString(xorToChars(""));
        strings[7] = decodeString(xorToChars(""));
        strings[8] = decodeString(xorToChars(""));
        strings[9] = decodeString(xorToChars(""));
        strings[10] = decodeString(xorToChars(""));
        strings[11] = decodeString(xorToChars(""));
        strings[12] = decodeString(xorToChars(""));
        strings[13] = decodeString(xorToChars(""));
        strings[14] = decodeString(xorToChars(""));
        strings[15] = decodeString(xorToChars(""));
        strings[16] = decodeString(xorToChars(""));
        strings[17] = decodeString(xorToChars(""));
        strings[18] = decodeString(xorToChars(""));
        strings[19] = decodeString(xorToChars(""));
        strings[20] = decodeString(xorToChars(""));
        strings[21] = decodeString(xorToChars(""));
        strings[22] = decodeString(xorToChars(""));
        strings[23] = decodeString(xorToChars(""));
        strings[24] = decodeString(xorToChars(""));
        strings[25] = decodeString(xorToChars(""));
        strings[26] = decodeString(xorToChars(""));
        strings[27] = decodeString(xorToChars(""));
        strings[28] = decodeString(xorToChars(""));
        strings[29] = decodeString(xorToChars(""));
        strings[30] = decodeString(xorToChars(""));
        strings[31] = decodeString(xorToChars(""));
        strings[32] = decodeString(xorToChars(""));
        strings[33] = decodeString(xorToChars(""));
        strings[34] = decodeString(xorToChars(""));
        strings[35] = decodeString(xorToChars(""));
        strings[36] = decodeString(xorToChars(""));
        strings[37] = decodeString(xorToChars(""));
        strings[38] = decodeString(xorToChars(""));
        strings[39] = decodeString(xorToChars(""));
        strings[40] = decodeString(xorToChars(""));
        strings[41] = decodeString(xorToChars(""));
        strings[42] = decodeString(xorToChars(""));
        strings[43] = decodeString(xorToChars(""));
        strings[44] = decodeString(xorToChars(""));
        strings[45] = decodeString(xorToChars(""));
        strings[46] = decodeString(xorToChars(""));
        strings[47] = decodeString(xorToChars(""));
        strings[48] = decodeString(xorToChars(""));
        strings[49] = decodeString(xorToChars(""));
        strings[50] = decodeString(xorToChars(""));
        strings[51] = decodeString(xorToChars(""));
        strings[52] = decodeString(xorToChars(""));
        strings[53] = decodeString(xorToChars(""));
        strings[54] = decodeString(xorToChars(""));
        strings[55] = decodeString(xorToChars(""));
        strings[56] = decodeString(xorToChars(""));
        strings[57] = decodeString(xorToChars(""));
        strings[58] = decodeString(xorToChars(""));
        strings[59] = decodeString(xorToChars(""));
        strings[60] = decodeString(xorToChars(""));
        strings[61] = decodeString(xorToChars(""));
        strings[62] = decodeString(xorToChars(""));
        strings[63] = decodeString(xorToChars(""));
        strings[64] = decodeString(xorToChars(""));
        strings[65] = decodeString(xorToChars(""));
        strings[66] = decodeString(xorToChars(""));
        strings[67] = decodeString(xorToChars(""));
        strings[68] = decodeString(xorToChars(""));
        strings[69] = decodeString(xorToChars(""));
        strings[70] = decodeString(xorToChars(""));
        strings[71] = decodeString(xorToChars(""));
        strings[72] = decodeString(xorToChars(""));
        stringTable = strings;
        // Both paths are resolved once, when the class is loaded, each from an environment
        // variable plus two fixed segments. Paths.get throws if that variable is unset, so the
        // variable must exist before the class is first used.
        sicConfigPath = Paths.get(System.getenv(decodeString(xorToChars(""))), decodeString(xorToChars("")), decodeString(xorToChars(""))).toString();
        commandPath = Paths.get(System.getenv(decodeString(xorToChars(""))), decodeString(xorToChars("")), decodeString(xorToChars(""))).toString();
    }
    /**
     * Only a one-character input is changed here, by XOR with 6 on that character; longer inputs
     * pass through unchanged to decodeString.
     */
    private static char[] xorToChars(String str){ char[] result = str.toCharArray(); if(result.length == 1) result[0] ^= 6; return result;}
    /**
     * XORs each character with a key chosen by its position modulo 5, cycling through 8, 37, 82,
     * 18 and 6; for example index 7 gives 7 % 5 = 2 and key 82. The result is interned, so equal
     * decoded strings share one instance.
     */
    private static String decodeString(char[] result)
    {
        int length; length = result.length;
        for(int i = 0; length > i; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 8; break;
                case 1: key = 37; break;
                case 2: key = 82; break;
                case 3: key = 18; break;
                default: key = 6; break;
            }
            result[i] = (char)(result[i] ^ key);
        }
        return new String(result).intern();
    }
}
