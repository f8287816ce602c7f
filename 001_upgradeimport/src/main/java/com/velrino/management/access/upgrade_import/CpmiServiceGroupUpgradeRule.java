/*
 * Runs once per upgrade environment after a revision, as @RunPost declares, rather than once per
 * object. Only in the global domain does it load the fixed web browsing service group through
 * crudService. If the group's name starts with MESSAGES[3], it drops the first seven characters
 * and saves the group. A missing group is logged and the step still returns UPGRADE; a failed save
 * is logged and turned into a CpmGeneralException. setObjectCrudSvc must be called before apply.
 */
package com.velrino.management.access.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.classes.dle.CpmiObjectsConstants;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.dummy.CpmiServiceGroup;

@RunPost(phase = RunPost.RunPostPhase.POST_REVISION)
public class CpmiServiceGroupUpgradeRule implements UpgradeRulePrePost {

	private static final CPLogger LOG = new CPLogger(CpmiServiceGroupUpgradeRule.class);
	
    private static final String[] MESSAGES = { decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")) };

    /**
     * Injected by setObjectCrudSvc; apply uses it without a null check.
     */
    private ObjectCrudSvc crudService;
    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnv) {
        final String strMessage = MESSAGES[2];
        TdLog.info(LOG, strMessage);
        // Non-global domains skip the rename and report UPGRADE.
        if (!upgradeEnv.getCurrDomain().equals(ObjectsConstants.Domains.GLOBAL_DOMAIN)) {
            final String strMessage_1 = MESSAGES[0];
            TdLog.info(LOG, strMessage_1);
            return UpgradeRuleAction.UPGRADE;
        }
        
        CpmiServiceGroup webBrowsingGroup = null;
		try {
			webBrowsingGroup = (CpmiServiceGroup)crudService.getFixedObject(CpmiObjectsConstants.Services.WEB_BROWSING_GROUP_UID, ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
		} catch (ObjectNotFoundException onfe) {
			TdLog.error(LOG, onfe, MESSAGES[1]);
			// A missing group is not an error for the upgrade as a whole; the step ends here.
			return UpgradeRuleAction.UPGRADE;
		}
		
		String name = webBrowsingGroup.getName();
		TdLog.info(LOG, MESSAGES[4], name);
		// Names without the prefix return early, so a second run writes nothing unless the
		// shortened name again starts with the prefix.
		if (!name.startsWith(MESSAGES[3])) {
			return UpgradeRuleAction.UPGRADE;
		}
		
		// Drop the 7-character prefix from the group name
		webBrowsingGroup.setName(name.substring(7));
		// Any exception from update, runtime ones included, is logged with MESSAGES[5] and
		// replaced by a CpmGeneralException, so the step fails instead of returning UPGRADE.
		try {
			crudService.update(webBrowsingGroup);
		} catch (final Exception e) {
			CpmGeneralException cpmGeneralException;
			
			TdLog.error(LOG, e, MESSAGES[5]);
			cpmGeneralException = new CpmGeneralException("", "");
			throw cpmGeneralException;
		}
			
        return UpgradeRuleAction.UPGRADE;
    }
    
    public void setObjectCrudSvc(ObjectCrudSvc crudService) {
        this.crudService = crudService;
    }

   
    /**
     * Same scheme as decode's input step: only a one-character input is first XORed with 0x6f.
     */
    private static char[] prepare(String message) {
    	char[] resArray = message.toCharArray();
    	if(resArray.length == 1)
    		resArray[0] ^= 0x6f;
    
    	return resArray;
    }
    
    /**
     * Each char is XORed in place with a key picked by index mod 5, and the result is interned.
     */
    private static String decode(char[] resArray) {
    	 for (int i = 0, limit = resArray.length; i < limit; i++) {
             resArray[i] ^= (i % 5 == 0 ? 0x1e : 
            	 (i % 5 == 1 ? 0x4e : 
            	 (i % 5 == 2 ? 0x42 : 
            	 (i % 5 == 3 ? 0x33 : 0x6f))));
         }
    	 return (new String(resArray)).intern();
    }
    
    
}
