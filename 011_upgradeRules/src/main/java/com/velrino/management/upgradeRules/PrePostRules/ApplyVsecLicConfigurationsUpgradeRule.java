/*
 * Runs once after the whole upgrade, logs one message, and then has the injected license
 * configurations component reload its configurations for the upgraded system. It returns UPGRADE,
 * and it does not catch exceptions from the reload, so those leave apply. The component must be
 * injected through the setter before apply, or the call fails on a null field.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.vsec_lic.common.VsecLicConfigurations;

@RunPost(phase = RunPost.RunPostPhase.POST_UPGRADE)
public class ApplyVsecLicConfigurationsUpgradeRule implements UpgradeRulePrePost {


    private VsecLicConfigurations vsecLicConfigurations;

    private final static String message = xorDecode(toXorChars(""));


    public void setVsecLicConfigurations(VsecLicConfigurations vsecLicConfigurations) {
        this.vsecLicConfigurations = vsecLicConfigurations;
    }

    public UpgradeRuleAction apply(UpgradeEnvironment env) {
        TdLog.info(message);
        vsecLicConfigurations.loadConfigurationsAfterUpgrade();
        return UpgradeRuleAction.UPGRADE;
    }


    private static String xorDecode(char[] xorChars) {
        // Five key chars are used cyclically by index i mod 5, so the sixth input char is XORed
        // with '4' again.
        final char key[] = {'4', '=', '-', '%', 25}; // 0x19

        for (int i = 0; i < xorChars.length; i++) {
            xorChars[i] ^= key[i % key.length];
        }

        return new String(xorChars).intern();
    }

    private static char[] toXorChars(String str) {
        char[] result = str.toCharArray();
        // A one-char input is XORed with 25, the same value as key[4], and then with key[0] in
        // xorDecode.
        if ((result.length == 1)) {
            result[0] ^= 25; // 0x19
        }
        return result;
    }
}
