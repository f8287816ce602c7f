package com.velrino.management.upgrade.common.verify.upgradeVerifications.info;

import com.velrino.management.upgrade.anno.RunBefore;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.InfoMessageUpgradeVerification;

@RunBefore(types = MultiSiteUpgradeVerification.class)
@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION)
public class LastRevisionUpgradeVerification extends InfoMessageUpgradeVerification {

    private static final String[] messages = new String[]{
            decodeXored(toXoredChars("")),
            decodeXored(toXoredChars(""))
    };

    @Override
    public String getDisplayName() {
        return messages[0];
    }

    @Override
    public String getVerificationFailureMessage() {
        return messages[1];
    }

    private static char[] toXoredChars(String password) {
        char[] xoredChars = password.toCharArray();
        if (xoredChars.length == 1) {
            xoredChars[0] ^= 'O';
        }
        return xoredChars;
    }

    private static String decodeXored(char[] xoredChars) {
        int i = 0;
        for (int length = xoredChars.length;
             length > i;
             i++) {
            xoredChars[i] = (char) (xoredChars[i] ^ "?\u000Bm\u0017O".charAt(i % "?\u000Bm\u0017O".length()));
        }
        return new String(xoredChars).intern();
    }
}
