/*
 * Upgrade rule for IpsSilentPackageFileList objects. It returns SKIP when a JVM system property
 * holds one specific value and UPGRADE in every other case. The property name and the expected
 * value are taken from the messages array.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.updates.IpsSilentPackageFileList;

@Infrastructure
public class IpsSilentPackageFileListUpgradeRule implements UpgradeRule<IpsSilentPackageFileList> {

    /**
     * By position: index 0 is logged on skip, index 1 is logged when the property matches, index 2
     * is the property name and index 3 is the value it must equal.
     */
    private static final String[] messages = {decodeString(decodeChars(
            "")),decodeString(decodeChars(
            "")),decodeString(decodeChars(
            "")), decodeString(decodeChars(
            ""))};
    private static final CPLogger logger = new CPLogger(IpsSilentPackageFileListUpgradeRule.class);

    @Override
    public UpgradeRuleAction apply(IpsSilentPackageFileList ipsSilentPackageFileList, UpgradeEnvironment upgradeEnvironment) {
        // The object and the environment are not consulted; only the system property decides the
        // action.
        if(isIpsHybridUpgrade()){
            TdLog.info(logger, messages[0]);
            return UpgradeRuleAction.SKIP;
        }
        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Single-character input is XORed with 84 before decodeString applies its own key.
     */
    private static char[] decodeChars(String s){

        char[] chars = s.toCharArray();
        if(chars.length == 1){
            chars[0] = (char) (chars[0] ^ 84);
        }
        return chars;
    }

    // XOR-decodes the characters with a repeating five-value key
    private static String decodeString(char[] chars){
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * An unset property gives false; otherwise the match is an exact, case-sensitive equals
     * against messages[3].
     */
    private boolean isIpsHybridUpgrade(){
        String hybridUpgradeFaile = System.getProperty(messages[2]);
        if(hybridUpgradeFaile!=null && hybridUpgradeFaile.equals(messages[3])){
            TdLog.info(messages[1]);
            return true;
        }
        return false;
    }

    /**
     * Delegates to appliesTo, so both report IpsSilentPackageFileList.
     */
    public Class target() {
        return appliesTo();
    }

    public Class<?> appliesTo() {
        return IpsSilentPackageFileList.class;
    }
}
