/*
 * Runs once the whole upgrade has finished, as set by the POST_UPGRADE phase on the class, and
 * logs a message. It then asks the gateways onboarding service to run its post-upgrade setup and
 * always returns UPGRADE.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.GatewaysOnboardingSvc;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

@RunPost(phase = RunPost.RunPostPhase.POST_UPGRADE)
public class GwsOnboardingPostUpgradeRule implements UpgradeRulePrePost {
    private static final CPLogger logger = new CPLogger(GwsOnboardingPostUpgradeRule.class);

    /**
     * Built once when the class loads.
     */
    private final static String message = deobfuscate(obfuscate(""));

    /**
     * Package-private and set through setGatewaysOnboardingSvc; apply throws a
     * NullPointerException if it was never set.
     */
    GatewaysOnboardingSvc gatewaysOnboardingSvc;

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnviroment) {
        TdLog.info(logger, message);

        // Any exception from initPostUpgrade propagates, so UPGRADE is returned only after it
        // completes.
        gatewaysOnboardingSvc.initPostUpgrade();
        return UpgradeRuleAction.UPGRADE;
    }

    public void setGatewaysOnboardingSvc(GatewaysOnboardingSvc gatewaysOnboardingSvc) {
        this.gatewaysOnboardingSvc = gatewaysOnboardingSvc;
    }

    /**
     * Same in-place XOR as in the other rule but with its own five chars, chosen by index modulo
     * 5.
     */
    private static String deobfuscate(char[] a) {
        for (int i = 0; i < a.length; i++) {
            switch (i % 5) {
                case 0:
                    a[i] ^= 'U';
                    break;
                case 1:
                    a[i] ^= 't';
                    break;
                case 2:
                    a[i] ^= 'R';
                    break;
                case 3:
                    a[i] ^= '\006';
                    break;
                default:
                    a[i] ^= 'd';
            }

        }
        return new String(a).intern();
    }

    /**
     * Only a one-char string has its char XORed, here with 0x64.
     */
    private static char[] obfuscate(String s) {
        char[] a = s.toCharArray();
        if (a.length == 1)
            a[0] ^= 0x64;
        return a;
    }

}
