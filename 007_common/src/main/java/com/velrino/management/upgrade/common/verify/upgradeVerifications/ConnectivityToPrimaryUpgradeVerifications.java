/*
 * Runs a shell command aimed at the primary management server's IP, using
 * ShellCommandUpgradeVerification. verify returns SKIP when the local management is primary for
 * the system domain. Otherwise it stores the archive path and IP-change request from the
 * environment, resolves primaryIp in initIpData, and delegates to the base verify. getCommand and
 * all three failure hooks branch on whether primaryIp was resolved. primaryIp and icaExtraData are
 * instance fields that keep their values between calls, and both services must be injected first.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.ShellCommandUpgradeVerification;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.objects.ChangeMachineIp;
import com.velrino.management.upgrade.objects.ChangeMachinesIpRequest;
import com.velrino.management.upgrade.objects.IcaExtraData;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

import java.util.List;

public class ConnectivityToPrimaryUpgradeVerifications extends ShellCommandUpgradeVerification {

    /**
     * Null until initIpData resolves it. Once it is non-empty it is kept for later calls, because
     * initIpData only fills it while it is empty.
     */
    private String primaryIp;
    private String tarGzPath;
    /**
     * Imported on the first initIpData call and reused by every later one.
     */
    private IcaExtraData icaExtraData;
    private ChangeMachinesIpRequest changeIpsRequest;
    private VersionIndependentInterface versionIndependentInterface;
    private MigrateExtraDataSvc migrateExtraDataSvc;

    private static final String[] strings = { 
            decode(mask("")), 
            decode(mask("")), 
            decode(mask("")), 
            decode(mask("")), 
            decode(mask("")), 
            decode(mask("")), 
            decode(mask("")), 
            decode(mask("")), 
            decode(mask("")), 
    };

    @Override
    public String getDisplayName() {
            return strings[5];
    }

    @Override
    protected String getCommand() {
        // With no resolved IP a fixed command (index 7) is used. Otherwise the index-6 text is a
        // format pattern filled with the IP.
        return isPrimaryIpEmptyOrNull() ? strings[7] : String.format(strings[6], primaryIp);
    }

    @Override
    protected String createUpgradeVerificationFailureMessage() {
        // The IP may be null at this point, and String.format renders a null argument as "null".
        String errorMessageParam = isPrimaryIpEmptyOrNull() ? strings[2] : strings[1];
        return String.format(strings[3], primaryIp, errorMessageParam);
    }

    @Override
    protected UpgradeVerificationFailureSeverity createUpgradeVerificationFailureSeverity() {
        // An unresolved IP lowers a failure to WARNING, while a failure with a known IP is ERROR.
        return isPrimaryIpEmptyOrNull() ? UpgradeVerificationFailureSeverity.WARNING : UpgradeVerificationFailureSeverity.ERROR;
    }

    @Override
    protected String createUpgradeVerificationFailureMessage(Throwable throwable) {
        // Appends the throwable's toString output to the regular message, after the index-4 text.
        return createUpgradeVerificationFailureMessage() + strings[4] + throwable;
    }

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment upgradeVerificationEnvironment) {
        // Returns before any import or command runs, so on a primary none of the IP data is
        // loaded.
        if (versionIndependentInterface.isPrimaryManagement(ObjectsConstants.Domains.SYSTEM_DOMAIN)) {
            TdLog.info(strings[0]);
            return UpgradeVerificationResult.SKIP;
        }

        tarGzPath = upgradeVerificationEnvironment.getTarGzPath();
        changeIpsRequest = upgradeVerificationEnvironment.getChangeIps();
        // Must run before super.verify, because the command and message hooks read primaryIp.
        initIpData();
        return super.verify(upgradeVerificationEnvironment);
    }

    private void initIpData() {
        if (icaExtraData == null) {
            // Uses the path-based importExtraData overload with the index-8 key and casts the
            // result to IcaExtraData.
            icaExtraData = (IcaExtraData) migrateExtraDataSvc.importExtraData(tarGzPath, null, strings[8]);
        }
        if (isPrimaryIpEmptyOrNull()) {
            // The imported IP is taken only if isIpAddressLiteral accepts it; otherwise primaryIp
            // stays empty unless a change entry supplies one.
            if (isIpAddressLiteral(icaExtraData.getIcaIp())) {
                primaryIp = icaExtraData.getIcaIp();
            }
            // A change entry naming the primary's machine overrides the imported IP. If that
            // entry's new IPv4 value is not a literal, primaryIp is reset to null and failures
            // take the WARNING path. When several entries match, the last one wins.
            if (changeIpsRequest != null) {
                // The double cast turns the raw list into a typed one without checking its
                // elements, so a foreign element fails with ClassCastException inside the loop.
                for (ChangeMachineIp changeMachineIp : (List<ChangeMachineIp>) (List) changeIpsRequest.getChangeMachineIpList()) {
                    String changeMachineIpName = changeMachineIp.getName();
                    if (icaExtraData.getIcaMachineName().equals(changeMachineIpName)) {
                        String newIpAddress = changeMachineIp.getNewIpAddress4();
                        primaryIp = isIpAddressLiteral(newIpAddress) ? newIpAddress : null;
                    }
                }
            }
        }
    }

    private boolean isPrimaryIpEmptyOrNull() {
        return primaryIp == null || primaryIp.isEmpty();
    }

    private static boolean isIpAddressLiteral(String ip) {
        return ip != null && ip.matches("[0-9A-Fa-f:.]+");
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    public void setMigrateExtraDataSvc(MigrateExtraDataSvc migrateExtraDataSvc) {
        this.migrateExtraDataSvc = migrateExtraDataSvc;
    }

    // First step of the string decoding: single-character strings get an extra XOR
    private static char[] mask(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // A lone character is XORed with 0x66 here and then with 76 by decode's index-0 key.
            chars[0] ^= 0x66;
        }
        return chars;
    }

    // Second step of the string decoding: XOR with a five-value rotating key
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int index = 0; index < length; index++) {
            char ch = chars[index];
            int key;
            // The key repeats every five positions, so characters 1, 6 and 11 all use 122.
            switch (index % 5) {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[index] = (char) (ch ^ key);
        }
        // Equal decoded texts come back as the same pooled String instance.
        return new String(chars).intern();
    }
}
