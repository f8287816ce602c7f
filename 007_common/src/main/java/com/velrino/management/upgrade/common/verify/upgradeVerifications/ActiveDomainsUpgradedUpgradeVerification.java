/*
 * Checks that every local domain on the current MDS is reported by a shell command. verify asks
 * the VI for the domains, keeps the local ones, and records their object IDs as a separated list
 * and their names in a set. If any were found it stores the primary IP and hands over to the
 * shell-command superclass, with getCommand and checkCommandSuccess as its hooks. The fields are
 * shared across these calls: verify fills the IDs, names and IP, checkCommandSuccess fills
 * missingDomainNames, and runFailed picks the failure message and severity.
 * setVersionIndependentInterface must be called before verify.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.ngm_api.DomainNotFoundException;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.ShellCommandUpgradeVerification;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ActiveDomainsUpgradedUpgradeVerification extends ShellCommandUpgradeVerification {

    boolean runFailed = false;
    private List<String> missingDomainNames = new ArrayList<>();
    private String primaryIp;
    private String domainObjIds = "";
    private HashSet<String> localDomainNames = new HashSet<>();
    private static final CPLogger logger = new CPLogger(ActiveDomainsUpgradedUpgradeVerification.class);
    private VersionIndependentInterface versionIndependentInterface;

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment environment) {
        try
        {
            // Get all Domains
            List<DomainBase> domains = (List<DomainBase>) (List) versionIndependentInterface.getDomainsOnCurrentMds();
            for (DomainBase domain : domains) {
                // The constant is the receiver, so a domain with a null type compares false
                // instead of throwing.
                if (DomainType.LOCALDOMAIN.equals(domain.getDomainType())) {
                    // Each ID is followed by a separator, so two domains give "id1<sep>id2<sep>";
                    // the trim below then removes only the last character.
                    domainObjIds += "" + domain.getObjId() + encodedStrings2[12];
                    localDomainNames.add(domain.getName());
                }
            }
        }
        catch (DomainNotFoundException e) {
            // If this is thrown before any local domain was added, domainObjIds stays empty and
            // verify takes the PASS branch even though runFailed is set.
            runFailed = true;
        }

        TdLog.info(encodedStrings2[14], domainObjIds);
        if (!domainObjIds.isEmpty())
        {
            // drop the trailing separator
            domainObjIds =  domainObjIds.substring(0, domainObjIds.length() - 1);
            TdLog.info(encodedStrings2[13], domainObjIds);
            // primaryIp must be set before the superclass call because getCommand reads it to
            // build the command line.
            primaryIp = environment.getPrimaryIp();
            return super.verify(environment);
        }
        else
        {
            TdLog.info(encodedStrings2[11]);
            return UpgradeVerificationResult.PASS;
        }
    }

    @Override
    protected boolean checkCommandSuccess()  {

        String output = commandResult.getOutput();
        int exitStatus = commandResult.getExitCode();
        // A zero exit only means the command ran; the domain names in its output still decide the
        // result.
        if (exitStatus == 0) {
            TdLog.info(encodedStrings2[19], output);

            for (String name : localDomainNames) {
                // contains is a plain substring test, so a name that appears inside a longer word
                // in the output also counts as found.
                if (!output.contains(name))
                    missingDomainNames.add(name);
            }

            if (missingDomainNames.isEmpty())
                return true;

        } else {
            // A nonzero exit sets runFailed, which turns the failure into the failed-to-run
            // message with WARNING severity rather than the missing-domains report.
            TdLog.info(encodedStrings2[18], getCommand(), exitStatus);
            runFailed = true;
            return false;
        }

        // Reached when the command succeeded but some names were missing; runFailed stays false,
        // so the message lists missingDomainNames with ERROR severity.
        return false;
    }

    @Override
    protected String getCommand() {
        String domainsStr = encodedStrings2[5] + domainObjIds + encodedStrings2[4];
        // System.getenv returns null for an unset variable, and Paths.get with a null first
        // element throws NullPointerException before any command is built.
        return Paths.get(System.getenv(encodedStrings2[0]), encodedStrings2[6], encodedStrings2[2]) + encodedStrings2[3] + primaryIp + encodedStrings2[1] + domainsStr;
    }

    @Override
    protected String createUpgradeVerificationFailureMessage()  {

        if (runFailed){
            // A run failure gives a generic failed-to-run report, since missingDomainNames is then
            // empty or partial.
            return UpgradeVerificationUtils.failedToRunVerificationReportFormat(encodedStrings2[16]);
        }
        StringBuilder messageBuilder = new StringBuilder(encodedStrings2[17]);
        messageBuilder.append(UpgradeVerificationUtils.addStringInReportFormat(encodedStrings2[15], missingDomainNames));

        return messageBuilder.toString();
    }

    @Override
    protected UpgradeVerificationFailureSeverity createUpgradeVerificationFailureSeverity(){
        if (runFailed) {
            return UpgradeVerificationFailureSeverity.WARNING;
        }
        return UpgradeVerificationFailureSeverity.ERROR;
    }

    @Override
    protected String createUpgradeVerificationFailureMessage (Throwable t)  {
        // The failing command and the exception text go to the log only; the returned report is
        // the generic failed-to-run form.
        TdLog.error(encodedStrings2[9] + getCommand() + encodedStrings2[8] + t.getMessage());
        return UpgradeVerificationUtils.failedToRunVerificationReportFormat(encodedStrings2[10]);
    }


    @Override
    public String getDisplayName() {
        return encodedStrings2[7];
    }

    /**
     * Setter for the VI instance.
     *
     * @param versionIndependentInterface VI instance
     */
    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }
    /**
     * Built once when the class loads; every message, log pattern and command fragment in this
     * class is taken from here by index.
     */
    private static final String[] encodedStrings2 = {decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars(""))};
    // first step of decoding an obfuscated string constant
    private static char[] xorToChars(String str) {
        char[] chars = str.toCharArray();
        // Only a one-character input gets this extra XOR, which comes before the positional XOR in
        // decodeString.
        if(chars.length == 1)
            chars[0] = (char) (chars[0] ^ 69);
        return chars;
    }
    // XORs each character with a five-value rotating key
    private static String decodeString(char[] chars) {
        for(int i = 0, length = chars.length; length > i; i++) {
            char xorKey;
            // The key is chosen by position modulo 5, so index 7 uses case 2; the default case
            // cannot be reached for non-negative indexes.
            switch(i % 5) {
                case 0:
                    xorKey = 61;
                    break;
                case 1:
                    xorKey = 33;
                    break;
                case 2:
                    xorKey = 62;
                    break;
                case 3:
                    xorKey = 85;
                    break;
                case 4:
                    xorKey = 69;
                    break;
                default:
                    throw new AssertionError();
            }
            chars[i] = (char) (chars[i] ^ xorKey);
        }
        // intern returns the pooled canonical instance of the decoded text.
        return new String(chars).intern();
    }
}
