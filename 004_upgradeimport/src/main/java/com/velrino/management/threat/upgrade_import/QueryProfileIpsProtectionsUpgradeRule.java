/*
 * Collects, for the domain being upgraded, the set of existing profile UIDs and the set of
 * existing non-signature IPS protection ids, and keeps both in per-domain holders that the
 * override-skipping rule in this package reads through the two getters. The annotations schedule
 * apply after the profile and dynamic-topic types and before ThreatIpsProtectionOverride objects
 * are handled, so both sets are filled before any override is checked. Either query coming back
 * empty aborts the upgrade with a RuntimeException. The query service has to be injected through
 * its setter before apply runs.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.blades_common.coresvc.QueryCommonSvc;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.DomainLocal;
import com.velrino.management.dle.queries.BooleanQueryParam;
import com.velrino.management.dle.queries.ListQueryParam;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunPre;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.anti_malware.dummy.CpmiArmadaNewProfile;
import com.velrino.objects.ips.ThreatIpsProtectionOverride;
import com.velrino.objects.ips_classes.CpmiAsmProtectionInfoInt;
import com.velrino.objects.ips_classes.dummy.CpmiSdTopicPerProfileDynamic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

@RunAfter(types = {CpmiArmadaNewProfile.class, CpmiSdTopicPerProfileDynamic.class})
@RunPre(phase = RunPre.RunPrePhase.PRE_TYPE, types = { ThreatIpsProtectionOverride.class })
public class QueryProfileIpsProtectionsUpgradeRule implements UpgradeRulePrePost {
    private static final CPLogger logger = new CPLogger(QueryProfileIpsProtectionsUpgradeRule.class);
    private QueryCommonSvc queryCommonSvc;
    // Each holder keeps a separate value per domain, so a set stored while upgrading one domain is
    // not the one read while upgrading another.
    private DomainLocal<Set<CPUUID>> profilesDomainLocal = new DomainLocal<>();
    private DomainLocal<Set<Long>> protectionsDomainLocal = new DomainLocal<>();
    private static final String[] strings = {decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare("")),
            decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare(""))};

    public Set<CPUUID> getProfilesDomainLocal() {
        return profilesDomainLocal.get();
    }

    public Set<Long> getProtectionsDomainLocal() {
        return protectionsDomainLocal.get();
    }

    // Must be called before apply; otherwise the first query dereferences a null service.
    public void setQueryCommonSvc(QueryCommonSvc queryCommonSvc) {
        this.queryCommonSvc = queryCommonSvc;
    }

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment env) {
        // Profiles are queried before protections; if the profile query throws, neither holder is
        // set for this domain.
        final Set<CPUUID> allRecommendedProfilesQuery = getAllProfilesQuery();
        profilesDomainLocal.set(allRecommendedProfilesQuery);

        final Set<Long> allIpsProtectionsQuery = getAllIpsProtectionsQuery();
        protectionsDomainLocal.set(allIpsProtectionsQuery);

        return UpgradeRuleAction.UPGRADE;
    }

    private Set<CPUUID> getAllProfilesQuery() {
        TdLog.info(logger, strings[1]);

        // The query is limited to the single profile type, passed by its fully qualified class
        // name.
        List<String> typesToQuery = Collections.singletonList(CpmiArmadaNewProfile.class.getName());
        ListQueryParam typesToQueryParam = new ListQueryParam(strings[2], typesToQuery);

        List<CPUUID> allProfiles = queryCommonSvc.queryUid(strings[3], typesToQueryParam);
        // A null or empty result ends the upgrade, because without known profiles every override
        // would be judged missing.
        if (CollectionUtils.isEmpty(allProfiles)) {
            TdLog.error(logger, strings[5]);
            throw new RuntimeException(strings[0]);
        }

        // Converting to a HashSet drops duplicate UIDs and gives fast contains checks for each
        // override.
        Set<CPUUID> allProfilesSet = new HashSet<>(allProfiles);
        TdLog.info(logger, strings[4], allProfilesSet);
        return allProfilesSet;
    }

    private Set<Long> getAllIpsProtectionsQuery() {
        TdLog.info(logger, strings[13]);

        List<Long> allProtections = new ArrayList<>();
        // Only the two non-signature meta types, IPS_DYNAMIC and SNORT, are requested.
        ArrayList<CpmiAsmProtectionInfoInt.CpmiAsmProtectionInfoProtectionMetaType> nonSignatureProtectionTypes = new ArrayList<>(Arrays.asList(
                CpmiAsmProtectionInfoInt.CpmiAsmProtectionInfoProtectionMetaType.IPS_DYNAMIC,
                CpmiAsmProtectionInfoInt.CpmiAsmProtectionInfoProtectionMetaType.SNORT));

        TdLog.info(logger, strings[10], nonSignatureProtectionTypes);
        ListQueryParam currFilter = new ListQueryParam(strings[15], nonSignatureProtectionTypes);
        // Both boolean filters are false, so the query asks for untagged protections that have no
        // signature child.
        BooleanQueryParam tagged = new BooleanQueryParam(strings[11], false);
        BooleanQueryParam haveSignatureChild = new BooleanQueryParam(strings[12], false);

        // The unchecked cast only relabels the list; the element types are verified one by one in
        // the loop below.
        List<Long> content = (List<Long>) (List<?>) queryCommonSvc.rawQueryWithParams(strings[9], currFilter, tagged, haveSignatureChild);

        if (CollectionUtils.isEmpty(content)) {
            TdLog.error(logger, strings[16]);
            throw new RuntimeException(strings[6]);
        }
        StringBuilder debugPrintAllProtections = new StringBuilder();
        debugPrintAllProtections.append("");

        // The first non-Long element aborts the run; for example, content [5L, "x"] adds 5 and
        // then throws on "x".
        for (Object sigId: content){
            if (!(sigId instanceof Long)){
                TdLog.error(logger, strings[17], sigId);
                throw new RuntimeException(strings[7] + sigId + strings[8]);
            }
            Long protectionLongId = (Long)sigId;
            allProtections.add(protectionLongId);
            debugPrintAllProtections.append(protectionLongId);
            debugPrintAllProtections.append("");
        }
        debugPrintAllProtections.append("");
        TdLog.info(logger, strings[14], debugPrintAllProtections);
        // The returned set drops repeated ids, so [5, 5, 9] becomes {5, 9}.
        return new HashSet<>(allProtections);
    }

    // Only a one-character input is changed, by XOR with a fixed mask; any other length is
    // returned as its plain char array.
    private static char[] prepare(String value) {
        char[] result = value.toCharArray();
        if(result.length == 1) result[0] ^= 0x4a;
        return result;
    }

    // XORs each char in place with one of five key values picked by index modulo 5, so index 6
    // uses the same key as index 1 (71), then interns the result so equal strings share one
    // instance.
    private static String decrypt(char[] data) {
        int len = data.length;
        char c;
        int val;
        for(int i = 0; i < (len = data.length); ++i) {
            c = data[i];
            switch(i % 5) {
                case 0: val = 52; break;
                case 1: val = 71; break;
                case 2: val = 93; break;
                case 3: val = 10; break;
                case 4: val = 74; break;
                default: continue;
            }
            data[i] = (char)(c ^ val);
        }
        return new String(data).intern();
    }
}
