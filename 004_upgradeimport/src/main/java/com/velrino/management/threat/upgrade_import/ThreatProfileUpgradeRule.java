/*
 * Prepares each threat profile for upgrade by clearing its Check Point object id unless the
 * profile is recognised as a default, then records the profile in the IPS upgrade diff service and
 * lets the upgrade continue. apply runs resetNonDefaultProfile first, so addProfileChange receives
 * the profile after any reset.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.anti_malware.dummy.CpmiArmadaNewProfile;

@Infrastructure
public class ThreatProfileUpgradeRule implements UpgradeRule<CpmiArmadaNewProfile> {

    /**
     * Log templates read by fixed index: entry 2 in apply, entries 1 and 0 in
     * resetNonDefaultProfile.
     */
    private static final String[] messages = {decodeChars(stringToChars("")),
            decodeChars(stringToChars("")),
            decodeChars(stringToChars(""))};
    /**
     * Injected through the setter; apply dereferences it, so it must be set before the rule runs
     * or a NullPointerException follows.
     */
    private IpsNewUpgradeDiffSvc ipsNewUpgradeDiffSvc;

    public void setIpsNewUpgradeDiffSvc(IpsNewUpgradeDiffSvc ipsNewUpgradeDiffSvc) {
        this.ipsNewUpgradeDiffSvc = ipsNewUpgradeDiffSvc;
    }

    @Override
    public UpgradeRuleAction apply(CpmiArmadaNewProfile profile, UpgradeEnvironment environment) {

        resetNonDefaultProfile(profile);

        TdLog.info(messages[2], environment.getCurrWorkSession(), profile.getName(), profile.getObjId());

        ipsNewUpgradeDiffSvc.addProfileChange(profile, environment);
        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Clears the Check Point object id of a profile that is not recognised as a default profile.
     *
     * @param profile
     */
    private void resetNonDefaultProfile(CpmiArmadaNewProfile profile) {

        // Profiles without an id are left untouched; because isDefaultProfileWithCheckpointObjid
        // returns false, every non-null id is logged and then cleared.
        if (profile.getCheckPointObjId() != null) {

            TdLog.info(messages[1], profile.getName(), profile.getObjId(), profile.getCheckPointObjId());

            if (!isDefaultProfileWithCheckpointObjid(profile)) {
                TdLog.info(messages[0], profile.getName());
                profile.setCheckPointObjId(null);
            }
        }
    }

    /**
     * No profile is currently recognised as a default profile.
     *
     * @param profile
     * @return
     */
    private boolean isDefaultProfileWithCheckpointObjid(CpmiArmadaNewProfile profile) {

        return false;
    }

    @Override
    public Class target() {
        // Delegates to appliesTo so both methods report the same class.
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiArmadaNewProfile.class;
    }

    /**
     * A single-character string is XORed with ']' here before decodeChars runs; longer or empty
     * strings pass through unchanged.
     */
    private static char[] stringToChars(String str) {

        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char)(charArray[0] ^ ']');
        }
        return charArray;
}
     /**
      * Each position is XORed with 35, 61, 94, 41 or 93 chosen by index modulo 5, so index 4 uses
      * 93 and index 5 starts again at 35.
      */
     private static String decodeChars(char[] charArray) {

        int len = charArray.length;
        for (int i = 0; i < len; i++) {
            charArray[i] = (char)(charArray[i] ^ (i % 5 == 0 ? 35 : (i % 5 == 1 ? 61 : (i % 5 == 2 ? 94 : (i % 5 == 3 ? 41 : 93)))));
        }

        return new String(charArray).intern();
    }
}
