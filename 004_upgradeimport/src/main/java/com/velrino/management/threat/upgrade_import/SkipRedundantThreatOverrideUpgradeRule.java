package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunBefore;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.anti_malware.dummy.CpmiArmadaNewProfile;
import com.velrino.objects.ips.ThreatIpsProtectionOverride;
import com.velrino.objects.ips_classes.dummy.CpmiSdTopicPerProfileDynamic;

/**
 * Skips IPS protection overrides whose profile or protection does not exist
 * in the current domain.
 */
@RunBefore(types = { ThreatOverrideUpgradeRule.class })
@RunAfter(types = { CpmiArmadaNewProfile.class, CpmiSdTopicPerProfileDynamic.class })
@Infrastructure
public class SkipRedundantThreatOverrideUpgradeRule implements UpgradeRule<ThreatIpsProtectionOverride> {

    private static final CPLogger logger = new CPLogger(SkipRedundantThreatOverrideUpgradeRule.class);
    private QueryProfileIpsProtectionsUpgradeRule queryProfileRule;

    public void setQueryProfileIpsProtectionsUpgradeRule(QueryProfileIpsProtectionsUpgradeRule queryProfileRule) {
        this.queryProfileRule = queryProfileRule;
    }
    @Override
    public UpgradeRuleAction apply(ThreatIpsProtectionOverride curr, UpgradeEnvironment env) {

        //log the override name for trace and debug
        TdLog.debug(logger,strings[0], curr.getName());

        //get the objId of the overide, the profile and the protection id
        CPUUID ovrrideObjId = curr.getObjId();
        CPUUID profile = curr.getProfile();
        Long protectionId = curr.getProtectionId();

        //Check if the override should be skipped
        if (shouldSkip(ovrrideObjId, profile,protectionId,env)) {
            return UpgradeRuleAction.SKIP;
        }
        return UpgradeRuleAction.UPGRADE;
    }
    @Override
    public Class<ThreatIpsProtectionOverride> target() {
        return appliesTo();
    }

    @Override
    public Class<ThreatIpsProtectionOverride> appliesTo() {
        return ThreatIpsProtectionOverride.class;
    }

    /**
     * This function check if we should skip the upgrade of (this) object.
     * There are 3 options it will return true and allow the skip:
     *      1. A system property is set to an empty value
     *      2. The profile specified in the override, doesn't match one of the currently exist on the destination domain
     *      3. The protection specified in the override, doesn't match one of the currently exist on the destination domain
     *
     * @param overrideObjId The object id of the override
     * @param profile The profile id that this override based on
     * @param protectionId The protection id that this override based on
     * @param environment The current UpgadeEnvironment
     * @return true if we should skip, else false.
     */
    private boolean shouldSkip(CPUUID overrideObjId, CPUUID profile, Long protectionId, UpgradeEnvironment environment) {
        final String dontSkip = System.getProperty(strings[4]);
        if ((dontSkip != null) && dontSkip.equals("")) {
            TdLog.info(logger, strings[2], overrideObjId);
            return true;
        }
        if (!queryProfileRule.getProfilesDomainLocal().contains(profile)){
            //profile id doesn't exist.
            TdLog.info(logger, strings[3], overrideObjId, profile, protectionId);
            return true;
        }
        if (!queryProfileRule.getProtectionsDomainLocal().contains(protectionId)){
            //protection id doesn't exist.
            TdLog.info(logger, strings[1], overrideObjId, profile, protectionId);
            return true;
        }
        return false;
    }
    private static final String[] strings = {decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare(""))};
    private static char[] prepare(String value) {
        char[] result = value.toCharArray();
        if(result.length == 1) result[0] ^= 0x17;
        return result;
    }

    private static String decrypt(char[] data) {
        int len = data.length;
        char c;
        int val;
        for(int i = 0; i < (len = data.length); ++i) {
            c = data[i];
            switch(i % 5) {
                case 0: val = 9; break;
                case 1: val = 92; break;
                case 2: val = 94; break;
                case 3: val = 124; break;
                case 4: val = 23; break;
                default: continue;
            }
            data[i] = (char)(c ^ val);
        }
        return new String(data).intern();
    }
}
