/*
 * Fails the export phase when a partition whose name equals messages[2], as listed by
 * DiskAnalyzerUtils.getDiskSpace, has less usable space than minUsableSpace. It offers no
 * corrective actions and always reports ERROR severity. Its failure message and display name come
 * from the same messages table.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.objects.DiskSpaceObject;
import com.velrino.infrastructure.utils.DiskAnalyzerUtils;
import com.velrino.management.upgrade.common.verify.UpgradeVerification;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationAction;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

import java.util.List;

/**
 * A verification to check if there is enough usable space on a given partition
 */
@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION)
public class RootPartitionSizeUpgradeVerification implements UpgradeVerification {

    private static final String rootPartitionName = decodeString(prepareChars(""));
    /**
     * Compared directly with getUsableSpace(), so it is in whatever unit that method reports.
     */
    private static final long minUsableSpace = 1024;
    /**
     * Return string for messages.
     **/
    private static final String[] messages = new String[]{
            decodeString(prepareChars("")),

            decodeString(prepareChars("")),

            decodeString(prepareChars(""))
    };

    /**
     * Fails if the checked partition has less usable space than the minimum.
     */
    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment upgradeVerificationEnvironment) {
        List<DiskSpaceObject> disks = DiskAnalyzerUtils.getDiskSpace();

        // Every partition with a matching name is checked, and the first one below the minimum
        // fails the whole check. For example, 512 fails while 1024 passes, because the test is
        // strictly less-than. If no partition matches, the result is PASS.
        for (DiskSpaceObject disk : disks) {
            if (disk.getPartitionName().equals(messages[2]))
                if (disk.getUsableSpace() < minUsableSpace)
                    return UpgradeVerificationResult.FAIL;
        }

        return UpgradeVerificationResult.PASS;
    }

    /**
     * Gets the Upgrade Verification Action
     **/
    @Override
    public UpgradeVerificationAction[] getVerifyAction() {

        // An empty array, so no action is offered when the check fails.
        return new UpgradeVerificationAction[]{};
    }

    @Override
    public String getVerificationFailureMessage() {
        // Entry 0 of the table is the failure text, entry 1 the display name and entry 2 the
        // partition name.
        return messages[0];
    }

    /**
     * Gets the verification dispaly name
     **/
    @Override
    public String getDisplayName() {
        return messages[1];
    }

    /**
     * Gets the Upgrade Verification Failure Severity
     **/
    @Override
    public UpgradeVerificationFailureSeverity getVerificationFailureSeverity() {

        return UpgradeVerificationFailureSeverity.ERROR;
    }

    /**
     * A one-character input is XORed here with the default key before decodeString applies its
     * positional key.
     */
    private static char[] prepareChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1) chars[0] ^= 0x2b;
        return chars;
    }

    /**
     * Each character is XORed with a key picked by its index mod 5, and index 4 uses the default
     * key. The static fields call this during class initialisation.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, tmpLength = chars.length; i < tmpLength; ++i) {
            int key = 0x2b;
            switch (i % 5) {
                case 0:
                    key = 0x45;
                    break;
                case 1:
                    key = 0x7f;
                    break;
                case 2:
                    key = 0x35;
                    break;
                case 3:
                    key = 0x7d;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
