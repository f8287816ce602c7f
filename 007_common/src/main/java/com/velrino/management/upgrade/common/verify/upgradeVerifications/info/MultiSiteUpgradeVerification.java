/*
 * Adds an informational check to the export phase that never fails on its own. It passes through
 * the base class, or is skipped when env.isSmart1Cloud() is true. When its message is read, it
 * asks the injected version-independent interface whether this server is primary for the system
 * domain and which version it runs, then picks a text from a static table that also supplies the
 * display name. The interface must be set through the setter before getVerificationFailureMessage
 * is called.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications.info;

import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationProvider;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.InfoMessageUpgradeVerification;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

import org.apache.commons.lang.ArrayUtils;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION)
public class MultiSiteUpgradeVerification extends InfoMessageUpgradeVerification {

    /**
     * Package-visible and unset by the constructor; getVerificationFailureMessage dereferences it,
     * so it throws NullPointerException until setVersionIndependentInterface has been called.
     */
    VersionIndependentInterface versionIndependentInterface;

    /**
     * Built once at class load. Index 0 is the display name, 1 the primary-server text, 2 the
     * non-primary text and 3 the text for versions listed in
     * UpgradeVerificationProvider.staticStrings.
     */
    private static final String[] messages = new String[]{decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars(""))};

    public MultiSiteUpgradeVerification() {
    }

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment env){
        // Checked before delegating, so cloud environments return SKIP and never reach the base
        // PASS.
        if (env.isSmart1Cloud()){
            return UpgradeVerificationResult.SKIP;
        }
        return super.verify(env);
    }

    @Override
    public String getVerificationFailureMessage(){
        boolean isPrimary = versionIndependentInterface.isPrimaryManagement(ObjectsConstants.Domains.SYSTEM_DOMAIN);
        String version = versionIndependentInterface.getServerVersion();
        // The version test wins over the primary test, so a listed version always gets
        // messages[3], whatever isPrimary holds; isPrimary is still queried first.
        if (ArrayUtils.contains(UpgradeVerificationProvider.staticStrings, version)) {
            return messages[3];
        } else {
            return isPrimary ? messages[1] : messages[2];
        }
        
    }

    @Override
    public String getDisplayName() {
        return messages[0];
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    /**
     * A one-character input has its char XORed with a fixed value; inputs of any other length come
     * back as their plain char array.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6e;
        }
        return chars;
    }

    // XOR each character with a key cycling over five values
    private static String decodeString(char[] chars) {
        // The key is chosen by i % 5, so positions 0, 5, 10 and so on share a key. The array is
        // changed in place, and the result is interned, so equal texts share one String instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
