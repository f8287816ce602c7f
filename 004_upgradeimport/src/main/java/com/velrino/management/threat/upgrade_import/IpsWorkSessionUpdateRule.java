/*
 * Post-revision upgrade rule that runs only in the IPS domain. It copies the IPS package version
 * of the single IpsUpdatePackageMap object into the comments of the current work session. It
 * queries through the injected QuerySvc and skips when nothing is found. It throws a
 * RuntimeException when more than one result comes back or when there is no current work session
 * object. The QuerySvc must be set through setQuerySvc before apply runs.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.DleQueryRequest;
import com.velrino.management.coresvc.DleQueryResponse;
import com.velrino.management.coresvc.QuerySvc;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.updates.IpsUpdatePackageMap;

import org.apache.commons.collections.CollectionUtils;

/**
 * Runs in the post-revision phase, so the environment provides a current work session object to
 * update.
 */
@RunPost(phase = RunPost.RunPostPhase.POST_REVISION)
public class IpsWorkSessionUpdateRule implements UpgradeRulePrePost {

    private static final String[] messages = {decodeString(decodeChars(
            "")),decodeString(decodeChars(
            "")),decodeString(decodeChars(
            "")),decodeString(decodeChars(
            "")),decodeString(decodeChars(
            "")),decodeString(decodeChars(
            ""))};
    private static final CPLogger logger = new CPLogger(IpsWorkSessionUpdateRule.class);
    private QuerySvc querySvc;

    public QuerySvc getQuerySvc() {
        return querySvc;
    }

    public void setQuerySvc(QuerySvc querySvc) {
        this.querySvc = querySvc;
    }

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnvironment) {
        // Every domain other than the IPS domain returns SKIP without querying.
        if(!upgradeEnvironment.getCurrDomain().equals(ObjectsConstants.Domains.IPS_DOMAIN)) {
            return UpgradeRuleAction.SKIP;
        }

        // The query text comes from messages[4], and its first result is later cast to
        // IpsUpdatePackageMap.
        DleQueryRequest dleQueryRequest = new DleQueryRequest(messages[4]);
        DleQueryResponse response = querySvc.query(dleQueryRequest);
        // A null response, an empty result list or a null first element all mean there is nothing
        // to record, so the rule skips instead of failing.
        if(response == null || CollectionUtils.isEmpty(response.getResultList()) || response.getResultList().get(0) == null){
            TdLog.info(messages[3]);
            return UpgradeRuleAction.SKIP;
        }
        // More than one match is treated as an error, so exactly one map object is required to
        // continue.
        if(response.getResultList().size() > 1){
            throw new RuntimeException(messages[5]);
        }
        // Throws ClassCastException if the query returns a different object type.
        IpsUpdatePackageMap ipsUpdatePackageMap = (IpsUpdatePackageMap)response.getResultList().get(0);
        TdLog.info(logger, messages[1], ipsUpdatePackageMap.getObjId(),ipsUpdatePackageMap.getIpsPackageVersion(), upgradeEnvironment.getCurrWorkSession());

        WorkSession workSession = upgradeEnvironment.getCurrWorkSessionObject();
        // The query has already run at this point, so a missing work session fails the rule after
        // the map has been found.
        if (workSession == null){
            String errMsg = messages[0];
            TdLog.error(logger, errMsg);
            throw new RuntimeException(errMsg);
        }

        // The version is stored as its decimal text, e.g. 635000123 becomes the comment
        // "635000123", replacing any earlier comment.
        String version = String.valueOf(ipsUpdatePackageMap.getIpsPackageVersion());
        workSession.setComments(version);
        TdLog.info(messages[2], workSession.getObjId(), version);
        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Single-character input is XORed with 25 before decodeString applies its own key.
     */
    private static char[] decodeChars(String s){

        char[] chars = s.toCharArray();
        if(chars.length == 1){
            chars[0] = (char) (chars[0] ^ 25);
        }
        return chars;
    }

    // XOR-decodes the characters with a repeating five-value key
    private static String decodeString(char[] chars){
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 25;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
