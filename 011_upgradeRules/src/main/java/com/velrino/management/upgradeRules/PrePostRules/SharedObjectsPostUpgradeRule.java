/*
 * Runs in the post upgrade phase and passes control to the shared objects service, which loads the
 * domains and starts its scheduler, after logging one fixed message. The message is built once,
 * when the class loads, by passing a constant through toChars and then decode. The service must be
 * injected through the setter before apply is called.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.SharedObjectsSvc;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

@RunPost(phase=RunPost.RunPostPhase.POST_UPGRADE)
public class SharedObjectsPostUpgradeRule implements UpgradeRulePrePost {
    private static final CPLogger logger = new CPLogger(SharedObjectsPostUpgradeRule.class);
    /**
     * Package-private, unlike the other fields; it is set only through setSharedObjectsSvc and
     * apply uses it with no null check.
     */
    SharedObjectsSvc sharedObjectsSvc;
	private final static String message = decode(toChars(""));

    public void setSharedObjectsSvc(SharedObjectsSvc sharedObjectsSvc) {
        this.sharedObjectsSvc = sharedObjectsSvc;
    }

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment environment) {
		TdLog.info(logger, message);
        sharedObjectsSvc.loadDomainsAndStartScheduler();
        return UpgradeRuleAction.UPGRADE;
    }

    // Decoding of the obfuscated string constant
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character input gets an extra XOR here; inputs of any other length pass
        // through unchanged to decode.
        if (chars.length == 1) {
            chars[0] ^= 0x70;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // Each character is XORed with one of five keys picked by its index modulo 5, so the key
        // pattern repeats every five characters.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded constants share one String instance.
        return new String(chars).intern();
    }
}
