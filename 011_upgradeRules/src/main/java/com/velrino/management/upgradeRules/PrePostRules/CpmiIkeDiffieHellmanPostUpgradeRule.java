/*
 * Deletes, in local domains after the domain upgrade, every object returned by one remote query
 * that does not belong to CHECK_POINT_DATA_DOMAIN. apply sends a DleQueryRequest whose query id is
 * messages[2], logs the response and returns UPGRADE at once if the result list is null. Otherwise
 * each object outside that domain is deleted by id through objectCrudSvc. A failed delete is
 * logged, and the loop goes on to the next object. Every path that completes returns UPGRADE.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.DleQueryRequest;
import com.velrino.management.coresvc.DleQueryResponse;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.dlecommon.ngm_api.OverviewObject;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.RelevantDomainsForUpgradeRule;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.web_api_is.utils.managers.RemoteQueryManager;

import java.util.List;

/**
 * Deletes the queried objects that are not in the Check Point data domain.
 */
@RunPost(phase = RunPost.RunPostPhase.POST_DOMAIN)
@RelevantDomainsForUpgradeRule(releventDomainsByType = DomainType.LOCALDOMAIN)
public class CpmiIkeDiffieHellmanPostUpgradeRule implements UpgradeRulePrePost{

    /**
     * Every TdLog call in apply is passed this logger.
     */
    private static final CPLogger logger = new CPLogger(
            InstallPolicySettingsBasePostUpgradeRule.class);
    
    /**
     * Must be injected through setObjectCrudSvc before apply runs.
     */
    private ObjectCrudSvc objectCrudSvc;
    
    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc)
    {
        this.objectCrudSvc = objectCrudSvc;
    }

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnv)
    {
        
        TdLog.info(logger , messages[4]);
        
        DleQueryRequest request = new DleQueryRequest();
        request.setQueryId(messages[2]);
        
        // The response is used without a null check, so getResultList is called on it directly.
        DleQueryResponse response = RemoteQueryManager.query(request);
        TdLog.info(logger , messages[3], response);
        if (response.getResultList() == null){
            return UpgradeRuleAction.UPGRADE;
        }
        
        // The double cast through the raw List type lets the result list be read as
        // OverviewObject; an element of another type fails with ClassCastException when it is
        // assigned to the loop variable.
        for(OverviewObject object : (List<OverviewObject>) (List) response.getResultList()){
            
            // The constant is the receiver of equals. Objects in CHECK_POINT_DATA_DOMAIN are kept,
            // and all others are deleted.
            if (! ObjectsConstants.Domains.CHECK_POINT_DATA_DOMAIN.equals(object.getDomainId())){
                // remove object
                try {
                    TdLog.info(logger, messages[0], object.getObjId());
                    objectCrudSvc.delete(object.getObjId());
                }   catch (Exception e) {
                    TdLog.error(logger,e, messages[1]);                    
                }
            }
        }
        
        return UpgradeRuleAction.UPGRADE;
    }
    /**
     * Only a one-character string is changed, by XOR with 0xC; other lengths are returned
     * unchanged.
     */
    private static char[] encodeChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0xC);
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        int i = 0;
        // Characters are XORed with keys chosen by index mod 5: 24, 78, 72, 49, 12. For example,
        // index 6 gives 6 % 5 = 1 and key 78.
        for (int j = chars.length; j > i; i++) {
            char c = chars[i];
            int k;
            switch (i % 5) {
                case 0:
                    k = 24;break;
                case 1:
                    k = 78;break;
                case 2:
                    k = 72;break;
                case 3:
                    k = 49;break;
                default:
                    k = 12;
            }
            chars[i] = (char) (c ^ k);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    /**
     * Five entries, built during class initialization; apply reads all five as log texts and the
     * query id.
     */
    private static final String[] messages = {decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")) };
    
}
