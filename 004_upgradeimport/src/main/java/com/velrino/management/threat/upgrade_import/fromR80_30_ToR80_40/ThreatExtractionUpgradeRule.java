/*
 * Upgrade rule for CpmiArmadaNewProfile objects, received as JsonObject and ordered after the
 * CpmiObjectCkpInt rules. Outside the global domain, apply first asks
 * isThreatExtractionBladeOnOnGw whether a uid query finds any match, and if so leaves the object
 * alone. Otherwise it walks from the object to a nested practice and then to its classification.
 * If the classification text contains a marker, apply replaces a value in the practice and stores
 * it under another key. The query service must be injected through setQueryCommonSvc before apply
 * runs.
 */
package com.velrino.management.threat.upgrade_import.fromR80_30_ToR80_40;

import com.velrino.blades_common.coresvc.QueryCommonSvc;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.dle.queries.StringQueryParam;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.anti_malware.dummy.CpmiArmadaNewProfile;
import com.velrino.objects.classes.CpmiObjectCkpInt;

import java.util.List;

import org.springframework.util.CollectionUtils;

@RunAfter(types = {CpmiObjectCkpInt.class})
@RuleId(id = "693f73a6-ad04-11e9-a2a3-2a2ae2dbcce4", version = 1)
public class ThreatExtractionUpgradeRule implements UpgradeRule{
	// Set only through setQueryCommonSvc; if it is never set, the query call throws, the helper
	// catches it and reports false.
	private  QueryCommonSvc queryCommonSvc;
	private static final CPLogger logger = new CPLogger(ThreatExtractionUpgradeRule.class);
	

	
	public Class<?> appliesTo() {
        return CpmiArmadaNewProfile.class;
    }

    @Override
    public Class<?> target() {
        return JsonObject.class;
    }

	@Override
	public UpgradeRuleAction apply(Object annotationObject, UpgradeEnvironment upgradeEnv) {
		TdLog.info(logger, messages[14]);

		CPUUID currDomain = upgradeEnv.getCurrDomain();
		// Global-domain objects are upgraded untouched, without running the query.
		if(currDomain.equals(ObjectsConstants.Domains.GLOBAL_DOMAIN)) {
			return UpgradeRuleAction.UPGRADE;
		}
		try {
			JsonObject jsonObject = (JsonObject) annotationObject;
			JsonObject update = jsonObject.get(messages[5]);
            // If the entry is missing, update is null and toString throws here; the catch below
            // logs it and the object goes to upgrade without any change.
            TdLog.info(logger, messages[6] + update.toString());
            if(isThreatExtractionBladeOnOnGw(currDomain)) {
            	TdLog.info(logger, messages[7]);
            	return UpgradeRuleAction.UPGRADE;
            }
            TdLog.info(logger, messages[9]);
			JsonObject Practice = jsonObject.get(messages[13]);
			if (Practice == null) {
				return UpgradeRuleAction.UPGRADE;
			}
			JsonObject classification = Practice.get(messages[4]);
			if (classification == null) {
				return UpgradeRuleAction.UPGRADE;
			}
			String ClassificationObj = classification.toString();
			// This is a substring test on the whole serialized classification, so a match anywhere
			// in that text counts.
			if (!ClassificationObj.contains(messages[8])) {
				return UpgradeRuleAction.UPGRADE;
			}
			TdLog.info(logger,messages[12]);
			Practice.replaceValueInObject(messages[10], messages[11]);
			jsonObject.put(messages[15], Practice);
		} catch (Exception e) {

			TdLog.error(logger, e, e.getMessage());
		}
		// Every path, including the catch, returns UPGRADE, so this rule never skips an object.
		return UpgradeRuleAction.UPGRADE;
	}
	
	// Any non-empty uid list means true; an empty or null list, or any exception from the query,
	// gives false.
	private boolean isThreatExtractionBladeOnOnGw(CPUUID domain) {

		try {
			TdLog.info(messages[0]);
			String query = messages[2];
			String threatExtractionV1Uid =messages[1];
			
			
			List<CPUUID> objectUids = this.queryCommonSvc.queryUid(query, new DleQueryParamBase[]{new StringQueryParam(messages[3], threatExtractionV1Uid)});
			if (!CollectionUtils.isEmpty(objectUids)) 
				return true;
		} catch (Exception e) {
			TdLog.error(logger, e, e.getMessage());
		}
		return false;
	}

	public void setQueryCommonSvc(QueryCommonSvc queryCommonSvc) {
		this.queryCommonSvc = queryCommonSvc;
	}
	

	
	private static char[] toXorChars(String ins){

		char[] retval = ins.toCharArray();
		if (retval.length == 1){retval[0] = (char)(retval[0] ^ 0x4d);}

		return retval;

	}

	// XORs each char with one of five keys chosen by its index mod 5, then interns the result.
	private static String decodeString(char[] ins){

		int i = 0;
		for (int insLength = ins.length; i<insLength; i++){ins[i] = (char)(ins[i] ^ (char)(i%5==0?0x61:i%5==1?0x65:i%5==2?0x7d:i%5==3?0x45:0x4d));}String uncryptedxyz = new String(ins).intern();

		return uncryptedxyz;

	}

	// Log texts, JSON keys and query values, built once at class load and read only by index.
	private static final String[] messages = new String[] {
		decodeString(toXorChars("")),//0
		decodeString(toXorChars("")),//1
		decodeString(toXorChars("")),//2
		decodeString(toXorChars("")),//3
		decodeString( toXorChars("")), //4
		decodeString(toXorChars("")),//5
		decodeString(toXorChars("")),//6
		decodeString(toXorChars("")),//7
		decodeString(toXorChars("")),//8
		decodeString(toXorChars("")),//9
		decodeString(toXorChars("")),//10
		decodeString(toXorChars("")),//11
		decodeString(toXorChars("")),//12
		decodeString(toXorChars("")),//13
		decodeString(toXorChars("")),//14
		decodeString(toXorChars("")) //15
		
	};

}
