/*
 * Post-domain step that reads the per-thread map filled by CloudShadowObjectUpgradeRule, where
 * each string key holds a shadow UUID and the set of original UUIDs. For every original UUID it
 * asks the links manager to replace all uses of that original with its shadow. It runs only for
 * domains in the login-candidate list and clears the map afterwards, so a later domain on the same
 * thread starts empty. The first failed replacement ends apply with a CpmGeneralException. Both
 * services must be injected through their setters before apply.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.LinksManagerSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.coresvc.replace_criteria.ReplaceAllInUsingCriteria;
import com.velrino.management.coresvc.replace_criteria.ReplaceMode;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.coresvc.DomainManagementSvc;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgradeRules.CloudShadowObjectUpgradeRule.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.InputMismatchException;
import java.util.Map;

@RunPost(phase = RunPost.RunPostPhase.POST_DOMAIN)
public class CloudShadowObjectPostUpgradeRule implements UpgradeRulePrePost {
    /** Class Logger **/
    private static final CPLogger logger = new CPLogger(CloudShadowObjectPostUpgradeRule.class);
    private LinksManagerSvc linksManagerSvc;
    private DomainManagementSvc domainManagementSvc;
    private static final String []messages = {
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    };

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment environment) {
    
    	// Domains that are not login candidates return at once and leave the thread-local map
    	// untouched.
    	if(!domainManagementSvc.getLoginCandidateDomains().contains(environment.getCurrDomain())) {
    		TdLog.info(logger, messages[9]);
    		return UpgradeRuleAction.UPGRADE;
    	}
        
    	// This is the other rule's static field. Because it is a ThreadLocal, only entries
    	// recorded on the current thread are visible here.
    	ThreadLocal<HashMap<String, Pair<CPUUID,HashSet<CPUUID>>>> tl = CloudShadowObjectUpgradeRule.shadowToOriginalCloudObjsUuids;
        TdLog.info(logger, messages[1]);
        	
        // If the field is null, a local ThreadLocal is created and not stored back, so the loop
        // sees an empty map and the field stays null.
        if (tl == null) {
        	TdLog.info(messages[2]);
            tl = new ThreadLocal<HashMap<String, Pair<CPUUID,HashSet<CPUUID>>>>();
            tl.set(new HashMap<String, Pair<CPUUID,HashSet<CPUUID>>>());
        } else if (tl.get() == null) {
        	// A thread that never recorded entries gets an empty map here, so the loop and the
        	// final clear do not hit null.
        	TdLog.info(messages[5], environment.getCurrDomain());
            tl.set(new HashMap<String, Pair<CPUUID,HashSet<CPUUID>>>());
        }
        
        HashMap<String, Pair<CPUUID,HashSet<CPUUID>>> shadowToOriginalCloudObjsUuidsMapForCurrDomain = tl.get();
        for(Map.Entry<String, CloudShadowObjectUpgradeRule.Pair<CPUUID,HashSet<CPUUID>>> entry:shadowToOriginalCloudObjsUuidsMapForCurrDomain.entrySet()) {
        	
        	TdLog.info(logger, messages[10], entry.getKey().split("")[0], entry.getKey().split("")[1]);
        	Pair<CPUUID,HashSet<CPUUID>> pair = entry.getValue();
        	CPUUID shadowObjUuid = pair.getKey();
        	TdLog.info(logger, messages[11], shadowObjUuid);
        	TdLog.info(logger, messages[3]);
        	HashSet<CPUUID> originalUuidsOfCurrDomain = pair.getValue();
        	
        	// All originals are logged before any replacement, so the full set appears in the log
        	// even if a replacement fails.
        	for(CPUUID originalObjUuid: originalUuidsOfCurrDomain) {
        		TdLog.info(messages[4], originalObjUuid);
        	}
        	
        	for(CPUUID originalObjUuid: originalUuidsOfCurrDomain) {
        		try {
					// A ReplaceAllInUsingCriteria with ReplaceMode.All is built for each original.
					// A failure stops at that UUID: replacements already done stay done, and the
					// remaining ones are not attempted.
					linksManagerSvc.replaceByReplaceCriteria(new ReplaceAllInUsingCriteria(originalObjUuid,shadowObjUuid,ReplaceMode.All));
				} catch (ActionCannotBeExecutedException | ObjectNotFoundException | EntityLockException | ValidationException e) {
					TdLog.error(logger, e, messages[0], originalObjUuid, shadowObjUuid);
	    			// The library exceptions are wrapped with the cause kept; the map is not
	    			// cleared on this path.
	    			throw new CpmGeneralException(null,null,e);
				} catch (InputMismatchException e) {
					TdLog.error(logger, e, messages[12], originalObjUuid, shadowObjUuid);
					
	    			// Entry 6 is used as a String.format pattern with the original UUID as its
	    			// argument.
	    			String msgFormat = messages[6];
	    			TdLog.info(logger, msgFormat, originalObjUuid);
	    			// The cause's message and the formatted text are joined with a newline into
	    			// the detail of the thrown exception.
	    			String msg = e.getMessage() + "\n" + String.format(msgFormat, originalObjUuid);
	    			throw new CpmGeneralException(messages[7],null,null,msg,e);
				}
        	}
        	
        }
        TdLog.info(logger, messages[13]);
        // The map is cleared only after every replacement succeeds; a thrown exception leaves the
        // entries in place for the thread.
        tl.get().clear();
        TdLog.info(logger, messages[8]);
        return UpgradeRuleAction.UPGRADE;
    
    }

    /**
     * The setters inject services that apply uses without null checks.
     */
    public void setLinksManagerSvc(LinksManagerSvc linksManagerSvc) {
        this.linksManagerSvc = linksManagerSvc;
    }
    
    public void setDomainManagementSvc(DomainManagementSvc domainManagementSvc) {
        this.domainManagementSvc = domainManagementSvc;
    }
    
        // Decoding helpers for the obfuscated string constants.
        private static char[] toXorChars(String s) {
            // Works on a fresh char array; only a one-character input is XORed here.
            char[] arr = s.toCharArray();

            if (arr.length == 1) {
                arr[0] = (char) (arr[0] ^ 0x1b);
            }

            return arr;
        }
        
        private static String unmaskString(char[] arr) {
            // XORs each char with a key chosen by index mod 5 and interns the result, so equal
            // outputs share one instance.
            int l = arr.length;
            for (int i = 0; i < l; i++) {
                switch (i % 5) {
                    case 0:
                        arr[i] = (char) (arr[i] ^ 122);
                        break;
                    case 1:
                        arr[i] = (char) (arr[i] ^ 0x31);
                        break;
                    case 2:
                        arr[i] = (char) (arr[i] ^ 11);
                        break;
                    case 3:
                        arr[i] = (char) (arr[i] ^ 85);
                        break;
                    default:
                        arr[i] = (char) (arr[i] ^ 27);
                }
            }
            return new String(arr).intern();
        }
         
}
