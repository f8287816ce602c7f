/*
 * Handles package-info objects in two ways. An object whose runtime canonical class name contains
 * a fixed marker returns UPGRADE at once. Every other object goes through the inherited
 * system-domain apply. The marker is built once, when the class loads, from the two XOR helpers.
 */
package com.velrino.management.upgradeRules;

import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.Folder;
import com.velrino.objects.classes.CpmiPackageInfoInt;

@Infrastructure
@RunAfter(types = {Folder.class})
public class UpgradeRuleForCpmiPackageInfo extends UpgradeCpmiObjectsInSystemDomainMds {

    // Built by toXorChars and then xorDecode, in that order, once per class load.
    private static final String packageInfoMarker = xorDecode(toXorChars(""));

    @Override
    public UpgradeRuleAction apply(Object element, UpgradeEnvironment environment) {

        // Takes the runtime class of the element, not CpmiPackageInfoInt, so the match depends on
        // the concrete class name.
        String fullClassName = ((DleObject) element).getClass().getCanonicalName();
        if (fullClassName.contains(packageInfoMarker)) {
            return UpgradeRuleAction.UPGRADE;
        } else {
            // Non-matching objects get whatever action the inherited system-domain logic chooses.
            return super.apply(element, environment);

        }
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiPackageInfoInt.class;
    }

    // Only a one-character string changes: its character is XORed with ']'. Other lengths pass
    // through unchanged.
    private static char[] toXorChars(String msg) {
        char[] chars = msg.toCharArray();

        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ ']');
        }
        return chars;
    }

    // XORs each character in place with a key picked by position mod 5: 'c', 30, 'b', 'y', and ']'
    // for remainder 4. For example, index 6 gives 6 % 5 = 1, so 30.
    private static String xorDecode(char[] chars) {
        int i = 0;

        for (i = 0; i < chars.length; i++) {
            int keyChar = ']';
            switch (i % 5) {
                case 0:
                    keyChar = 'c';
                    break;

                case 1:
                    keyChar = 30;
                    break;

                case 2:
                    keyChar = 'b';
                    break;

                case 3:
                    keyChar = 'y';
                    break;
            }
            chars[i] = ((char) (chars[i] ^ keyChar));
        }
        return new String(chars).intern();
    }
}
