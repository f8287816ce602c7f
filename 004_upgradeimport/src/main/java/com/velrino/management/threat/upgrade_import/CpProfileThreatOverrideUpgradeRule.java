/*
 * Decides, during upgrade, whether each threat IPS protection override is upgraded or skipped. An
 * override whose profile UID is among the current domain's CpmiCpProfile objects is skipped; every
 * other override is upgraded, including one with no profile. The profile UIDs for each domain are
 * fetched once through QueryCommonSvc and cached in a map shared by all calls, so
 * setQueryCommonSvc must be called before apply. The class is annotated to run after
 * CpmiCpProfile.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.blades_common.coresvc.QueryCommonSvc;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dle.queries.CpuuidQueryParam;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.dle.queries.ListQueryParam;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.dummy.CpmiCpProfile;
import com.velrino.objects.ips.ThreatIpsProtectionOverride;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;

@Infrastructure
@RunAfter(types = CpmiCpProfile.class)
public class CpProfileThreatOverrideUpgradeRule implements UpgradeRule<ThreatIpsProtectionOverride> {
    private static final CPLogger logger = new CPLogger(CpProfileThreatOverrideUpgradeRule.class);

    private QueryCommonSvc queryCommonSvc;
    /**
     * Cache of profile UIDs keyed by domain UID. shouldSkip fills it lazily and nothing clears it,
     * so an instance keeps each domain's first query result for its whole lifetime.
     */
    private ConcurrentHashMap<CPUUID, List<CPUUID>> uidsByDomain = new ConcurrentHashMap<>();
    /**
     * Guards the check-then-put on uidsByDomain, so that threads racing on the same domain all end
     * up using the list stored first.
     */
    private Object lock = new Object();

    /**
     * Log formats and query field names, built at class load by passing each literal through
     * decodeChars and then decodeString. Indexes 0, 2 and 5 are passed to the query; the others
     * are log formats.
     */
    private static final String[] messages = {decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))};

    public void setQueryCommonSvc(QueryCommonSvc queryCommonSvc) {
        this.queryCommonSvc = queryCommonSvc;
    }

    @Override
    public UpgradeRuleAction apply(ThreatIpsProtectionOverride currObject, UpgradeEnvironment env) {
        CPUUID profile = currObject.getProfile();
        // A null profile goes straight to UPGRADE without touching the cache or the query service.
        if (profile != null && shouldSkip(env, currObject.getObjId(), profile)) {
            return UpgradeRuleAction.SKIP;
        } else {
            return UpgradeRuleAction.UPGRADE;
        }
    }

    @Override
    public Class target() {
        return appliesTo();
    }

    public Class<?> appliesTo() {
        return ThreatIpsProtectionOverride.class;
    }

    private boolean shouldSkip(UpgradeEnvironment env, CPUUID ovrdUid, CPUUID profileUid) {
        List<CPUUID> uids = null;

        // Fast path: a domain already cached reuses its list, so after the first lookup no further
        // query runs for that domain.
        if (uidsByDomain.containsKey(env.getCurrDomain())) {
            uids = uidsByDomain.get(env.getCurrDomain());
        } else {
            TdLog.info(logger, messages[4], env.getCurrDomain());
            List<String> typeList = Arrays.asList(CpmiCpProfile.class.getName());

            CpuuidQueryParam domainIpsot = new CpuuidQueryParam(messages[2], env.getCurrDomain());
            ListQueryParam isCorpProfile = new ListQueryParam(messages[5], typeList);
            // The query runs outside the lock, so concurrent first calls for one domain may each
            // query. The block below keeps only the first stored result, and later callers read
            // that one back.
            uids = queryCommonSvc.queryUid(messages[0], domainIpsot, isCorpProfile);
            synchronized (lock) {
                if (!uidsByDomain.containsKey(env.getCurrDomain())) {
                    uidsByDomain.put(env.getCurrDomain(), uids);
                } else {
                    uids = uidsByDomain.get(env.getCurrDomain());
                }
                if (CollectionUtils.isNotEmpty(uids))
                    TdLog.info(logger, messages[3], uids);
            }
        }

        // A null or empty result matches no profile, so the override is upgraded.
        if (CollectionUtils.isNotEmpty(uids) && uids.contains(profileUid)) {
            TdLog.info(logger, messages[1],
                    ovrdUid, profileUid, env.getCurrDomain());
            return true;
        } else {
            return false;
        }
    }

    /**
     * XORs the character with 36 only when the input is exactly one character long; longer inputs
     * go to decodeString unchanged.
     */
    private static final char[] decodeChars(String toDecode) {
        char[] toRet = toDecode.toCharArray();
        if (toRet.length == 1) {
            toRet[0] ^= 36;
        }
        return toRet;
    }

    /**
     * XORs each character in place with a key chosen by its index mod 5, then interns the result.
     * For example, index 7 has remainder 2 and so uses key 122.
     */
    private static final String decodeString(char[] toDecode) {
        int s = toDecode.length;
        for (int j = 0; s > j; j++) {
            char[] cTmp = toDecode;
            int iTmp = j;
            char current = cTmp[iTmp];

            char key;
            int iRem = j % 5;
            if (iRem == 0) {
                key = 42;
            } else if (iRem == 1) {
                key = 61;
            } else if (iRem == 2) {
                key = 122;
            } else if (iRem == 3) {
                key = 100;
            } else {
                key = 36;
            }

            cTmp[iTmp] = (char) (current ^ key);
        }
        return (new String(toDecode)).intern();
    }
}
