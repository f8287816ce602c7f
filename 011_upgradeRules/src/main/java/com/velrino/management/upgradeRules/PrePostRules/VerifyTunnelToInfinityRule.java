/*
 * Post-upgrade rule, ordered after SharedObjectsPostUpgradeRule, that logs a message and then
 * calls CloudAppSvc.verifyTunnel(true), returning UPGRADE once that call completes. The log
 * message is built once at class load by this class's own character transform.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.CloudAppSvc;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

@RunPost(phase = RunPost.RunPostPhase.POST_UPGRADE)
@RunAfter(types = {SharedObjectsPostUpgradeRule.class})
public class VerifyTunnelToInfinityRule implements UpgradeRulePrePost {

    private final static CPLogger logger = new CPLogger(VerifyTunnelToInfinityRule.class);

    private CloudAppSvc cloudAppSvc;

    // Built when the class loads, from prepareChars followed by decodeString.
    private static final String logMessage = decodeString(prepareChars(""));

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnvironment) {

        TdLog.info(logger, logMessage);

        // The argument is always true. Any exception from verifyTunnel is not caught, so apply
        // then ends without returning UPGRADE.
        cloudAppSvc.verifyTunnel(true);

        return UpgradeRuleAction.UPGRADE;

    }

    // Must be called before apply; otherwise the verifyTunnel call is made on null and throws
    // NullPointerException.
    public void setCloudAppSvc(CloudAppSvc cloudAppSvc) {
        this.cloudAppSvc = cloudAppSvc;
    }

    // Changes only a one-character input, with one XOR. Inputs of any other length pass through as
    // they are.
    private static char[] prepareChars(String in){
        char[] ret = in.toCharArray();
        if (ret.length == 1) {
            ret[0] ^= 0x74;
        }
        return ret;
    }

    // XORs each character in place with one of five values, picked by index modulo 5, and returns
    // the interned result.
    private static String decodeString(char[] in) {
        int pos1 = 0;
        for (int ii = 0, len = in.length; len > ii; ++ii) {
            pos1 = ii % 5;
            char inChar = in[ii];
            int H = 0;
            switch (pos1) {
                case 0: H = 0x71; break;
                case 1: H = 0x43; break;
                case 2: H = 0x24; break;
                case 3: H = 0x79; break;
                default: H = 0x74; break;
            }
            inChar ^= H;
            in[ii] = inChar;
        }
        return (new String(in)).intern();
    }
}
