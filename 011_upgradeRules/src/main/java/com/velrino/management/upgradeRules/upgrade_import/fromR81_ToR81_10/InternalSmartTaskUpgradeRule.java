/*
 * Upgrade rule for Job entities moving from R81 to R81_10 that rewrites the entity's JSON form in
 * place. apply returns UPGRADE at once when the messages[1] entry is null. Otherwise, when the
 * messages[2] array holds exactly one element whose messages[3] string equals messages[10], it
 * copies that string under messages[11] and resets messages[5]. Any failure is logged and rethrown
 * as CpmGeneralException. Every key and log text comes from the static messages table, which
 * decodeChars builds when the class loads.
 */
package com.velrino.management.upgradeRules.upgrade_import.fromR81_ToR81_10;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.anno.RelevantVersions;
import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.CpUpgradeVersion;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.jobs.Job;

import org.apache.commons.lang.StringUtils;

@RelevantVersions(fromVersion = CpUpgradeVersion.V_R81, toVersion = CpUpgradeVersion.V_R81_10)
@RuleId(id = "bcb89aea-75de-45ae-9905-007238c5ea80", version = 1)
public class InternalSmartTaskUpgradeRule implements UpgradeRule {

	public final static String emptyValue = decodeChars(prepareChars(""));
    private static final CPLogger logger = new CPLogger(InternalSmartTaskUpgradeRule.class);
    /**
     * apply reads each entry by its index, so entries must keep their positions.
     */
    private static final String[] messages = {
    	/* 0 */decodeChars(prepareChars("")),
    	/* 1 */decodeChars(prepareChars("")),
    	/* 2 */decodeChars(prepareChars("")),
    	/* 3 */decodeChars(prepareChars("")),
    	/* 4 */decodeChars(prepareChars("")),
    	/* 5 */decodeChars(prepareChars("")),
    	/* 6 */decodeChars(prepareChars("")),
    	/* 7 */decodeChars(prepareChars("")),
    	/* 8 */decodeChars(prepareChars("")),
    	/* 9 */decodeChars(prepareChars("")),
    	/* 10*/decodeChars(prepareChars("")),
    	/* 11*/decodeChars(prepareChars("")),
    };
    
	@Override
	public UpgradeRuleAction apply(Object entity, UpgradeEnvironment environment) {
		try {
			if (entity == null) {
				// Thrown inside the try, so a null entity reaches the caller as
				// CpmGeneralException.
				throw new Exception(messages[4]);
			}
			JsonObject job = (JsonObject) entity;
			TdLog.info(logger, messages[0],job);
			JsonObject customFields = job.get(messages[1]);
			if(customFields.isNull()) {
				TdLog.info(logger, messages[9],job.get(messages[7]));
				return UpgradeRuleAction.UPGRADE;
			}
			JsonObject parameters = job.getArray(messages[2]);
			// Zero or several parameters leave the job unchanged, but the rule still reports
			// UPGRADE.
			if (!parameters.isNull() && parameters.size() == 1) {
				JsonObject parameter = parameters.getFromArray(0);
				if(!parameter.isNull()) {
					String value = parameter.getString(messages[3]);
					if (StringUtils.isNotEmpty(value)) {
						if (value.equals(messages[10])) {
							// Wraps the matched string as a JSON node, so the new field holds the
							// same text.
							JsonObject internal = new JsonObject(JacksonContext.getObjectMapper().valueToTree(value));
							job.put(messages[11], internal);
							job.put(messages[5], new JsonObject(JacksonContext.getObjectMapper().valueToTree(null)));
						}
					}
				}
			}
		} catch (Exception ex) {
			TdLog.error(logger, ex, messages[6],entity);
			// After a failure the rule never returns an action; it always throws.
			throw new CpmGeneralException(messages[8], null, ex);
		}
		return UpgradeRuleAction.UPGRADE;
	}

	public Class target(){
        return JsonObject.class;
    }
	
	@Override
	public Class<?> appliesTo() {
		return Job.class;
	}
	
	/**
	 * Only a one-character input is pre-masked; its first character ends up XORed with 19 and then
	 * 5, which is 22 in total.
	 */
	private static char[] prepareChars(String value){
		char[] result = value.toCharArray();
		if (result.length == 1){
			result[0] ^= 19;
		}
		return result;
	}
	
	/**
	 * Changes the given array in place. Each character is XORed with a key picked by index mod 5
	 * from the cycle 5, 10, 97, 97, 19; for example, index 7 gives 2 and uses 97.
	 */
	private static String decodeChars(char[] value){
		for(int i = 0, length = value.length; i<length; i++){
			char caractere = value[i];
			int module5 = i % 5;
			int key;
			switch (module5){
				case 0: key = 5; break;
				case 1: key = 10; break;
				case 2: key = 97; break;
				case 3: key = 97; break;
				default: key = 19; break;
			}
			char newCaractere = (char) (caractere ^ key);
			value[i] = newCaractere;
		}
		return new String(value).intern();
	}
}
