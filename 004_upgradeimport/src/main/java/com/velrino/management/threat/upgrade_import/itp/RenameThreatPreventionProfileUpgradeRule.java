/*
 * Renames threat prevention profiles during upgrade. The constructor builds a fixed, unmodifiable
 * list of name changes from the decoded string table. For each profile, apply compares the
 * profile's lowercased name against each entry's match names and sets the new name of the first
 * entry that matches. A null target yields SKIP. Every non-null target yields UPGRADE, whether or
 * not it was renamed. Static initialization fills the string table before any constructor runs, so
 * entries can read it safely from the constructor.
 */
package com.velrino.management.threat.upgrade_import.itp;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.threat_prevention.ThreatPreventionProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Infrastructure
public class RenameThreatPreventionProfileUpgradeRule implements UpgradeRule<ThreatPreventionProfile> {

	private static final CPLogger logger = new CPLogger(RenameThreatPreventionProfileUpgradeRule.class);
	private List<ProfileNameChange> nameChanges;

	/**
	 * Decoded once at class load. Indices 0 and 1 supply new names and 2 and 3 their match names.
	 * Index 5 is the debug message format and 4 the rename message format.
	 */
	private static final String[] encodedStrings = { decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")) };

	public RenameThreatPreventionProfileUpgradeRule()
	{
		List<ProfileNameChange> nameChangesTemp=new ArrayList<ProfileNameChange>();
		nameChangesTemp.add(new ProfileNameChange(this, encodedStrings[1],  Collections.singletonList(encodedStrings[3].toLowerCase())));
		nameChangesTemp.add(new ProfileNameChange(this, encodedStrings[0],  Collections.singletonList(encodedStrings[2].toLowerCase())));
		
		this.nameChanges = Collections.unmodifiableList(nameChangesTemp);
	}

	@Override
	public UpgradeRuleAction apply(ThreatPreventionProfile target, UpgradeEnvironment environment) {

		UpgradeRuleAction action = UpgradeRuleAction.UPGRADE;

		if (target == null) {
			action = UpgradeRuleAction.SKIP;
		}

		else
		{
			String originalName=target.getName();
			TdLog.debug(logger, this.encodedStrings[5],originalName,target.getObjId());
			
			for(ProfileNameChange nameChange: nameChanges)
			{
				// Match names are stored lowercased, so lowering the profile name makes the test
				// case-insensitive. The break applies only the first matching entry.
				if(nameChange.matchNames.contains(originalName.toLowerCase())){
					TdLog.info(logger,this.encodedStrings[4],nameChange.newName, target.getObjId());
					target.setName(nameChange.newName);
					break;
				}
			}	    
		}

		return action;
	}

	@Override
	public Class<?> target() {
		return appliesTo();
	}

	@Override
	public Class<?> appliesTo() {
		return ThreatPreventionProfile.class;
	}

	private static char[] toXorChars(String str){
		char []retval=str.toCharArray();
		if(retval.length == 1)
		{
			retval[0]^=(char)11;
		}
		return retval;
	}

	/**
	 * XORs each char in place with a key picked by position modulo 5 (108, 30, 51, 107, 11,
	 * repeating), then interns the resulting string.
	 */
	private static  String decodeString(char[] charArray) {
		for (int i = 0, len = charArray.length; i < len; i++) {
			charArray[i] ^= (char) (i % 5 == 0 ? 108 : i % 5 == 1 ? 30
					: i % 5 == 2 ? 51 : i % 5 == 3 ? 107 : 11);
		}
		return new String(charArray).intern();
	}
}
