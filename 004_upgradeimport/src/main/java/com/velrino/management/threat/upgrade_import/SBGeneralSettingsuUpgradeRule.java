/*
 * Rewrites the file-types service URL of each CpmiSbGeneralSettings object during upgrade. apply
 * logs the work session and object identity, then the private helper keeps the URL only if it
 * equals one fixed value and otherwise overwrites it with another fixed value. Every object is
 * returned as UPGRADE.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.scrubbing.dummy.CpmiSbGeneralSettings;

@Infrastructure
public class SBGeneralSettingsuUpgradeRule implements UpgradeRule<CpmiSbGeneralSettings> {

    private static final CPLogger logger = new CPLogger(SBGeneralSettingsuUpgradeRule.class);

    @Override
    public UpgradeRuleAction apply(CpmiSbGeneralSettings obj, UpgradeEnvironment env) {
        TdLog.info(logger, strings[5], env.getCurrWorkSession(), obj.getName(), obj.getObjId());
        ChangingURLValueInCpmiSbGeneralSettings(obj);
        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * The fixed value is the receiver of equals, so a null URL does not throw; it compares unequal
     * and gets overwritten.
     */
    private void ChangingURLValueInCpmiSbGeneralSettings(CpmiSbGeneralSettings settings) {
        TdLog.info(logger, strings[0]);
        if (!strings[4].equals(settings.getSbFileTypesServiceUrl())) {
            settings.setSbFileTypesServiceUrl(strings[1]);
            TdLog.info(logger, strings[3]);
        } else {
            TdLog.info(logger, strings[2]);
        }
    }

    /**
     * Delegates to appliesTo so both methods always report the same target class.
     */
    @Override
    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiSbGeneralSettings.class;
    }
    /**
     * Static constants decoded once at class load; indexes 0 to 3 are log messages and 4 and 1
     * drive the URL check.
     */
    private static final String[] strings = {decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare(""))};
    /**
     * A one-character input is XORed with a fixed mask; longer inputs pass through unchanged.
     */
    private static char[] prepare(String value) {
        char[] result = value.toCharArray();
        if(result.length == 1) result[0] ^= 0x71;
        return result;
    }

    /**
     * XORs each char with a key chosen by index modulo 5, so index 5 reuses the key of index 0
     * (126), and interns the result.
     */
    private static String decrypt(char[] data) {
        int len = data.length;
        char c;
        int val;
        for(int i = 0; i < (len = data.length); ++i) {
            c = data[i];
            switch(i % 5) {
                case 0: val = 126; break;
                case 1: val = 7; break;
                case 2: val = 64; break;
                case 3: val = 22; break;
                case 4: val = 113; break;
                default: continue;
            }
            data[i] = (char)(c ^ val);
        }
        return new String(data).intern();
    }
}
