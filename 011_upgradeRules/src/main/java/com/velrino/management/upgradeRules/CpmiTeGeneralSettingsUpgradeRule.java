package com.velrino.management.upgradeRules;

import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.threat_emulation.dummy.CpmiTeGeneralSettings;

@Infrastructure
public class CpmiTeGeneralSettingsUpgradeRule implements UpgradeRule {

   private static final String placeholderA =  decodeString(encodeChars(""));
   private static final String placeholderB =  decodeString(encodeChars(""));
   private static final String[] defaultUrls = new String[]{
           decodeString(encodeChars("")),
           decodeString(encodeChars("")),
           decodeString(encodeChars("")),
           decodeString(encodeChars(""))};

    public UpgradeRuleAction apply(Object input, UpgradeEnvironment upgradeEnvironment) {
        CpmiTeGeneralSettings obj = (CpmiTeGeneralSettings) input;
        if (!obj.getTeFileTypesServiceUrl().equals(defaultUrls[1])) {
            obj.setTeFileTypesServiceUrl(defaultUrls[2]);
        }
        if (!obj.getTeImagesServiceUrl().equals(defaultUrls[3])) {
            obj.setTeImagesServiceUrl(defaultUrls[0]);
        }

        return UpgradeRuleAction.UPGRADE;
    }

    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiTeGeneralSettings.class;
    }

    private static char[] encodeChars(String string) {
        char[] chars = string.toCharArray();
         if (chars.length == 1) {
            chars[0] ^= 116;
        }
        return chars;
    }

    private static String decodeString(char[] string) {
        // XOR each char with a key that repeats every five positions
        int length = string.length;
        char chars[] = string;
        for (int i = 0; i<length; i++) {
            switch (i % 5) {
                case (0): {
                    chars[i] ^= 43;
                    break;
                }
                case (1): {
                    chars[i] ^= 104;
                    break;
                }
                case (2): {
                    chars[i] ^= 65;
                    break;
                }
                case (3): {
                    chars[i] ^= 120;
                    break;
                }
                default: {
                    chars[i] ^= 116;
                }
            }
        }
        return new String(chars).intern();
    }
}
