/*
 * Upgrades CpmiRoboGatewayInt objects, handled as JsonObject, for upgrades from V_R81 to V_R81_10.
 * apply reads one array field from the object and walks its entries. Entries with no source string
 * are dropped. Every other entry gets a one-element JSON array, built from its source value (plus
 * the destination when the two differ), written under another key. A missing or empty array
 * returns UPGRADE with no change, and any failure is logged and rethrown as CpmGeneralException.
 * Field keys and log texts come from the messages table, which the static initializer fills once.
 */
package com.velrino.management.upgradeRules;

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
import com.velrino.management.upgrade.objects.JsonObjectIterator;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.CpmiRoboGatewayInt;

import java.util.ArrayList;
import java.util.List;

@RelevantVersions(fromVersion = CpUpgradeVersion.V_R81, toVersion = CpUpgradeVersion.V_R81_10)
@RuleId(id = "bcb89aea-75de-45ae-9905-394aae167ae3", version = 1)
public class RoboDynamicObjIPUpgradeRule implements UpgradeRule {
	
	private static final CPLogger logger = new CPLogger(RoboDynamicObjIPUpgradeRule.class);

	@Override
	public UpgradeRuleAction apply(Object obj, UpgradeEnvironment upgradeEnv) {

		try {

			// Validate input
			if (obj == null)
				throw new Exception(messages[0]);

			// A non-JsonObject argument fails here with ClassCastException, which the catch below
			// turns into CpmGeneralException like every other failure.
			JsonObject rbObj = (JsonObject) obj;

			// Fetch the array
			JsonObject linksArray = rbObj.getArray(messages[1]);

			// When the array is missing there is nothing to do
			if (linksArray == null)
			{
				TdLog.info(logger, messages[7]);
				return UpgradeRuleAction.UPGRADE;
			}
			
			// An empty array leaves nothing to rewrite, so the rule only logs and lets the object
			// upgrade as is.
			if (linksArray.size() == 0)
			{
				TdLog.info(logger, messages[2]);
				return UpgradeRuleAction.UPGRADE;
			}
						
			// Go through the array
			JsonObjectIterator linksItr = linksArray.getIterator();

			// Go over all the entries in the array
			while (linksItr.hasNext()) {
				JsonObject currObj = linksItr.next();

				// Fetch the source and destination values
				String sip = currObj.getString(messages[5]);
				String dip = currObj.getString(messages[6]);

				// Remove the entry if there is no source value
				if (sip == null) {
					// Removal goes through the iterator, not the array, so the walk goes on with
					// the next entry without skipping one.
					linksItr.remove();
					continue;
				}

				// In case the source and the destination differ, append the destination
				// to the source
				if (dip != null && !sip.equals(dip)) {
					sip += "" + dip;
				}

				// The list always holds exactly one string, so the stored value is always a
				// one-element array.
				List<String> ipsList = new ArrayList<>();
				ipsList.add(sip);

				// Wrap the value in a list and store it on the entry
				JsonObject newIps = new JsonObject(JacksonContext.getObjectMapper().valueToTree(ipsList));;

				// Any value already under this key on the entry is overwritten.
				currObj.put(messages[8], newIps);
			}

		} catch (Exception ex) {
			TdLog.error(logger, ex, messages[4], new Object[0]);
			// The original exception travels as the cause, so callers only ever see
			// CpmGeneralException from apply.
			throw new CpmGeneralException(messages[9], null, messages[3], ex);
		}

		return UpgradeRuleAction.UPGRADE;
	}

	@Override
	public Class target() {
		// The rule receives the object in its JsonObject form, not as a typed object.
		return JsonObject.class;
	}
	
	@Override
	public Class<?> appliesTo() {
		return CpmiRoboGatewayInt.class;
	}
	
	public static final String label;
	/**
	 * Holds indices 0 to 9, used by apply as field keys and log texts; the static block fills it
	 * before any apply call can run.
	 */
	private static final String[] messages = new String[10];
	
	static {
		
	  label = fromXorBuffer(toXorBuffer(""));

 
      messages[0] = fromXorBuffer(toXorBuffer("")); 
      messages[1] = fromXorBuffer(toXorBuffer("")); 
      messages[2] = fromXorBuffer(toXorBuffer("")); 
      messages[3] = fromXorBuffer(toXorBuffer("")); 
      messages[4] = fromXorBuffer(toXorBuffer("")); 
      messages[5] = fromXorBuffer(toXorBuffer("")); 
      messages[6] = fromXorBuffer(toXorBuffer("")); 
      messages[7] = fromXorBuffer(toXorBuffer("")); 
      messages[8] = fromXorBuffer(toXorBuffer("")); 
      messages[9] = fromXorBuffer(toXorBuffer("")); 
	}
	
	/**
	 * Returns the string's characters; only a one-character string has its single character XORed.
	 */
	private static char [] toXorBuffer(String str) {
 		char ret[] = str.toCharArray();
		if (ret.length == 1) {
 			ret[0] ^= 66;
   		}
		return ret;
	}
	
	/**
	 * XORs each character in place with a key picked by its position modulo 5, then interns the
	 * result; the passed buffer itself is changed.
	 */
	private static String fromXorBuffer(char buffer[]) {
		int len = buffer.length;
   		for (int i=0; i<len; i++) {
			switch(i%5) {
			case 0:
				buffer[i] ^= 16;
				break;
			case 1:
				buffer[i] ^= 29;
				break;
			case 2:
				buffer[i] ^= 109;
				break;
			case 3:
				buffer[i] ^= 83;
				break;
			case 4:
				buffer[i] ^= 66;
				break;
			}
		}
		return new String(buffer).intern();
	}
    
}
