package com.velrino.management.upgrade.common.verify.upgradeVerifications.info;

import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.anno.RunVersionRelevancy;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.InfoMessageUpgradeVerification;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION, sourceVersion = @RunVersionRelevancy(fromSourceVersion = "R80.20.M1", toSourceVersion = "R80.20.M2"), setup = {UpgradeVerificationSetup.MDS, UpgradeVerificationSetup.SMC})
public class InfoModifiedInspectFilesUpgradeVerification extends InfoMessageUpgradeVerification {

    private static final String[] messages = new String[]{
            decodeXored(toXoredChars("")),
            decodeXored(toXoredChars("")),
            decodeXored(toXoredChars("")),
            decodeXored(toXoredChars(""))
    };

    private String targetVersion;

    @Override
    public String getDisplayName() {
        return messages[0];
    }

    @Override
    public String getVerificationFailureMessage() {
        return messages[1] + targetVersion + messages[2] + messages[3];
    }

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment upgradeVerificationEnvironment) {
        targetVersion = upgradeVerificationEnvironment.getTargetVersion();
        return super.verify(upgradeVerificationEnvironment);
    }

    private static char[] toXoredChars(String password) {
        char[] xoredChars = password.toCharArray();
        if (xoredChars.length == 1) {
            xoredChars[0] ^= 'a';
        }
        return xoredChars;
    }

    private static String decodeXored(char[] xoredChars) {
        int i = 0;
        for (int length = xoredChars.length;
             length > i;
             i++) {
            xoredChars[i] = (char) (xoredChars[i] ^ "\u001F\u0006t@a".charAt(i % "\u001F\u0006t@a".length()));
        }
        return new String(xoredChars).intern();
    }
}
