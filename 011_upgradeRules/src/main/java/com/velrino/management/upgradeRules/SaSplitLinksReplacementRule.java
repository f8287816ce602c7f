/*
 * Rewrites raw JSON objects during the PRE infrastructure phase, after UpgradeCpmiGatewayCkpInSmc,
 * by swapping the original gateway id for the new host id wherever it appears as a value. apply
 * does nothing unless SplitSAUtils reports a new host id. The split state comes through
 * setSplitSAUtils, which must be called before apply. The class is abstract, and appliesTo, which
 * is used only in the log line, is not defined here.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.common.SplitSAUtils;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

@Infrastructure(phase = Infrastructure.InfrastructurePhase.PRE)
@RunAfter(types = UpgradeCpmiGatewayCkpInSmc.class)
public abstract class SaSplitLinksReplacementRule implements UpgradeRule {
    private SplitSAUtils splitSAUtils;
    private static final String logMessage = decodeString(xorChars(""));

    public void setSplitSAUtils(SplitSAUtils splitSAUtils) {
        this.splitSAUtils = splitSAUtils;
    }

    public UpgradeRuleAction apply(Object object, UpgradeEnvironment upgradeEnvironment) {
        // A null new host id means no split happened, and the JSON is returned unchanged.
        if (splitSAUtils.getNewCpmiHostId() != null) {
            JsonObject jsonObject = (JsonObject)object;
            TdLog.info(logMessage, splitSAUtils.getOriginalCpmiId(), splitSAUtils.getNewCpmiHostId(), appliesTo());
            // Both ids are compared as strings, so getOriginalCpmiId must be non-null whenever a
            // new host id is set, or toString fails.
            jsonObject.replaceValueInObject(splitSAUtils.getOriginalCpmiId().toString(), splitSAUtils.getNewCpmiHostId().toString());
        }

        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Returns JsonObject regardless of appliesTo, so apply always receives the raw JSON form.
     */
    public Class target() {
        return JsonObject.class;
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(char[] chared) {
        // Each char is XORed in place with the key for its index modulo 5, and the string is
        // interned.
        for (int i = 0, len = chared.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    chared[i] = (char) (chared[i] ^ 74);
                    break;
                case 1:
                    chared[i] = (char) (chared[i] ^ 89);
                    break;
                case 2:
                    chared[i] = (char) (chared[i] ^ 5);
                    break;
                case 3:
                    chared[i] = (char) (chared[i] ^ 89);
                    break;
                default:
                    chared[i] = (char) (chared[i] ^ 52);
                    break;
            }
        }
        return new String(chared).intern();
    }

    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        // Only one-char arrays are XORed here, using the index-4 key from decodeString.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 52);
        }
        return chars;
    }
}
