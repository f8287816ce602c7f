/*
 * Upgrade rule for ThreatPreventionProfile objects, read as JsonObject and ordered before the
 * SimplifiedThreatPolicy rules. apply compares each profile's name with one fixed value. A
 * matching profile has its uid recorded, keyed by the current domain, in the map the injected
 * mapper service returns, and is skipped. Every other profile goes to upgrade unchanged. The
 * mapper service must be set through its setter before any matching profile arrives.
 */
package com.velrino.management.threat.upgrade_import.fromR80_30_ToR80_40;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.threat.upgrade_import.fromR80_30_ToR80_40.Services.ThreatProfileObjidToDomainMapperService;
import com.velrino.management.upgrade.anno.RelevantVersions;
import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.management.upgrade.anno.RunBefore;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.CpUpgradeVersion;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.threat_prevention.SimplifiedThreatPolicy;
import com.velrino.objects.threat_prevention.ThreatPreventionProfile;

import java.util.HashMap;
import java.util.Objects;

@RunBefore(types = {SimplifiedThreatPolicy.class})
@RuleId(id = "a8e4511e-b755-4804-985c-4a64cc8f6830")
@RelevantVersions(fromVersion = CpUpgradeVersion.V_R80_30, toVersion = CpUpgradeVersion.V_R80_40)
public class ThreatPreventionProfileUpgradeRule  implements UpgradeRule {

	private static final CPLogger logger = new CPLogger(ThreatPreventionProfileUpgradeRule.class);
	// Injected by setThreatProfileObjidToDomainMapperService; it is dereferenced only when a
	// profile's name matches.
	private ThreatProfileObjidToDomainMapperService mapperService;


	@Override
	public UpgradeRuleAction apply(Object annotationObject, UpgradeEnvironment upgradeEnv) {

		TdLog.info(logger, messages[2]);
		JsonObject jsonObject = (JsonObject) annotationObject;
		String name = jsonObject.getString(messages[3]);
		TdLog.info(logger, messages[7], name);
		if (Objects.equals(name, messages[4])) {
			String uid = jsonObject.getString(messages[6]);
			HashMap<String, String> threatProfileObjidToDomainMap = mapperService.ThreatProfileObjidToDomainMapper();
			// The key is the domain's string form. Example: for domain D and uid U, a first call
			// finds null, which is not equal to U, so it stores D to U. A later call with the same
			// uid U for D throws. A different uid U2 replaces U.
			if (!Objects.equals(threatProfileObjidToDomainMap.get(upgradeEnv.getCurrDomain().toString()), uid)) {
				TdLog.info(logger, messages[0], uid);
				threatProfileObjidToDomainMap.put(upgradeEnv.getCurrDomain().toString(), uid);
			} else {
				throw new RuntimeException(String.format(messages[1], upgradeEnv.getCurrDomain(), uid, threatProfileObjidToDomainMap.get(upgradeEnv.getCurrDomain().toString())));
			}
			TdLog.info(logger, messages[5]);
			// The matching profile is skipped rather than upgraded once its uid has been recorded.
			return UpgradeRuleAction.SKIP;
		}
		return UpgradeRuleAction.UPGRADE;
	}

	@Override
	public Class<?> appliesTo() {
		return ThreatPreventionProfile.class;
	}

	@Override
	public Class target() {
		return JsonObject.class;
	}

	public void setThreatProfileObjidToDomainMapperService(ThreatProfileObjidToDomainMapperService objidToDomainMapperService){
		this.mapperService = objidToDomainMapperService;
	}

	private static char[] toXorChars(String ins){

		char[] retval = ins.toCharArray();
		// A single-char input gets an extra XOR before decodeString runs; longer input passes
		// through unchanged.
		if (retval.length == 1){retval[0] = (char)(retval[0] ^ 0x58);}

		return retval;

	}

	private static String decodeString(char[] ins){

		int i = 0;
		for (int insLength = ins.length; i<insLength; i++){ins[i] = (char)(ins[i] ^ (char)(i%5==0?0x6d:i%5==1?0x35:i%5==2?0x2d:i%5==3?0x7e:0x58));}String uncryptedxyz = new String(ins).intern();

		return uncryptedxyz;

	}

	private static final String sentinel = decodeString(toXorChars(""));
	private static final String[] messages = new String[] {
		decodeString(toXorChars("")),//0
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars(""))

	};

}
