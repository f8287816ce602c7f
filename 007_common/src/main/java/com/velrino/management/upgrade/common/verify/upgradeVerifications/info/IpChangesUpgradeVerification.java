package com.velrino.management.upgrade.common.verify.upgradeVerifications.info;

import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.UpgradeVerificationUtils;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.InfoMessageUpgradeVerification;
import com.velrino.management.upgrade.objects.ChangeMachineIp;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

import java.util.ArrayList;
import java.util.List;

public abstract class IpChangesUpgradeVerification extends InfoMessageUpgradeVerification {

    private static final String[] messages = new String[]{
            decodeXored(toXoredChars("")),
            decodeXored(toXoredChars("")),
            decodeXored(toXoredChars("")),
            decodeXored(toXoredChars(""))
    };

    private List<String> ipChangeLines = new ArrayList<>();

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment upgradeVerificationEnvironment) {
        List<ChangeMachineIp> ipCpList = upgradeVerificationEnvironment.getChangeMachineIpList();
        if (ipCpList.isEmpty()) {
            return UpgradeVerificationResult.SKIP;
        }
        for (ChangeMachineIp ipCp : ipCpList) {
            ipChangeLines.add(ipCp.getName() + messages[2] + ipCp.getNewIpAddress4());
        }
        return UpgradeVerificationResult.PASS;
    }

    @Override
    public String getDisplayName() {
        return messages[3];
    }

    @Override
    public String getVerificationFailureMessage() {
        StringBuilder result = new StringBuilder(messages[1]);
        result.append(UpgradeVerificationUtils.addStringInReportFormat(messages[0], ipChangeLines));
        return result.toString();
    }

    private static char[] toXoredChars(String password) {
        char[] xoredChars = password.toCharArray();
        if (xoredChars.length == 1) {
            xoredChars[0] ^= '\b';
        }
        return xoredChars;
    }

    private static String decodeXored(char[] xoredChars) {
        int i = 0;
        for (int length = xoredChars.length;
             length > i;
             i++) {
            xoredChars[i] = (char) (xoredChars[i] ^ "^<h\u0004\b".charAt(i % "^<h\u0004\b".length()));
        }
        return new String(xoredChars).intern();
    }
}
