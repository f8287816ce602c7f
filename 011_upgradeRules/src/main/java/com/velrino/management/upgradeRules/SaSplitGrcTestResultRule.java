/*
 * Renames GRC test element results whose relevant object is the original gateway after a split.
 * apply reads the injected SplitSAUtils and compares its original id with getRelevantObject. On a
 * match it replaces the original gateway name inside the result's name and sets the relevant
 * object name to the new gateway name. It logs before and after the change. setSplitSAUtils must
 * be called before apply, and @RunAfter orders this rule after SaSplitCpmiObjectRule.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.common.SplitSAUtils;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.grc.CpmiGrcTestElementResultInt;

@RunAfter(types = SaSplitCpmiObjectRule.class)
@Infrastructure
public class SaSplitGrcTestResultRule implements UpgradeRule {
    /**
     * Shared split state that is injected by the setter and dereferenced unconditionally in apply.
     */
    private SplitSAUtils splitSAUtils;
    private static final String[] logMessages = {
            decodeString(xorChars("")),
            decodeString(xorChars(""))
    };

    public void setSplitSAUtils(SplitSAUtils splitSAUtils) {
        this.splitSAUtils = splitSAUtils;
    }

    public UpgradeRuleAction apply(Object object, UpgradeEnvironment upgradeEnvironment) {
        CpmiGrcTestElementResultInt grcTest = (CpmiGrcTestElementResultInt) object;

        // A null new host id means there is no split, so nothing is touched; the null check on
        // getRelevantObject comes before equals so a result with no relevant object is skipped.
        if ((splitSAUtils.getNewCpmiHostId() != null) &&
                (grcTest.getRelevantObject() != null) &&
                (grcTest.getRelevantObject().equals(splitSAUtils.getOriginalCpmiId()))) {

            String originalCpmiGwName = splitSAUtils.getOriginalCpmiName();
            String newGwName = splitSAUtils.getNewGwName();

            TdLog.info(logMessages[0], grcTest.getName(), grcTest.getObjId(), newGwName);

            // Every occurrence of the original name is replaced, so "gwA test" with new name "gwB"
            // becomes "gwB test"; a name without it is kept.
            grcTest.setName(grcTest.getName().replace(originalCpmiGwName, newGwName));
            // The relevant object name is set outright to the new name, not derived from the old
            // one.
            grcTest.setRelevantObjectName(newGwName);

            TdLog.info(logMessages[1], grcTest.getObjId(), grcTest.getName());
        }

        // UPGRADE is returned whether or not the result matched.
        return UpgradeRuleAction.UPGRADE;
    }

    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiGrcTestElementResultInt.class;
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(char[] chared) {
        // XORs each char in place with a key picked by index modulo 5, so index 5 reuses the
        // index-0 key, and then interns the string.
        for (int i = 0, len = chared.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    chared[i] = (char) (chared[i] ^ 21);
                    break;
                case 1:
                    chared[i] = (char) (chared[i] ^ 37);
                    break;
                case 2:
                    chared[i] = (char) (chared[i] ^ 48);
                    break;
                case 3:
                    chared[i] = (char) (chared[i] ^ 25);
                    break;
                default:
                    chared[i] = (char) (chared[i] ^ 92);
                    break;
            }
        }
        return new String(chared).intern();
    }

    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        // A single-char input is XORed with the same key decodeString uses for indices 4, 9 and so
        // on; other lengths are returned unchanged.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 92);
        }
        return chars;
    }
}
