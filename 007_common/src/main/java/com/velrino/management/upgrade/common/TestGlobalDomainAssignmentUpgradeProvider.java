/*
 * Implements both the export and import sides of global domain assignment during an upgrade. On
 * export, getUpgradeAssignGlobalDomainParameter builds a TestAssignGlobalDomainParam from fixed
 * messages entries and copies the first-work-session flag and type from its input. On import,
 * isRelevant accepts a parameter only when its global domain equals
 * ObjectsConstants.Domains.GLOBAL_DOMAIN, and the assign, reassign and remove hooks only log an
 * info line with this class's canonical name. All text comes from the static messages array, which
 * decodeString builds when the class loads.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.itf.ExportGlobalDomainAssignmentSvc;
import com.velrino.management.upgrade.itf.ImportGlobalDomainAssignmentSvc;
import com.velrino.management.upgrade.objects.GlobalDomainAssignmentExtraDataInput;
import com.velrino.management.upgrade.objects.TestAssignGlobalDomainParam;
import com.velrino.management.upgrade.objects.UpgradeAssignGlobalDomainParameter;

public class TestGlobalDomainAssignmentUpgradeProvider
		implements ExportGlobalDomainAssignmentSvc, ImportGlobalDomainAssignmentSvc {

	/**
	 * Index roles: 0 is the param comment, 1 is the provider class name put in the param, 2 is the
	 * reassign log, 3 is defaultName, 4 is the provider class returned, 5 is the assign log and 6
	 * is the remove log.
	 */
	private static final String messages[] = {
		decodeString(toScrambledChars("")),
		decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
		decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
		decodeString(toScrambledChars("")), decodeString(toScrambledChars(""))};

	private final String defaultName = messages[3];

	@Override
	public UpgradeAssignGlobalDomainParameter getUpgradeAssignGlobalDomainParameter(
			GlobalDomainAssignmentExtraDataInput input) {
		TestAssignGlobalDomainParam param = new TestAssignGlobalDomainParam();
		param.setGlobalDomainAssignmentProviderClassName(messages[1]);
		param.setComment(messages[0]);
		// Only the flag and the type are taken from input, so a null input throws
		// NullPointerException here, after the param has been built.
		param.setFirstWorkSession(input.isFirstWorkSession());
		param.setType(input.getType());
		return param;
	}

	@Override
	public String getGlobalDomainAssignmentProviderClass() {
		return messages[4];
	}

	public boolean isRelevant(UpgradeAssignGlobalDomainParameter parameter) {
		// equals is called on the parameter's value, so a null global domain throws
		// NullPointerException rather than returning false.
		return parameter.getGlobalDomain().equals(ObjectsConstants.Domains.GLOBAL_DOMAIN);
	}

	public void doAssignDuringUpgrade(UpgradeAssignGlobalDomainParameter parameter) {
		TdLog.info(messages[5], getClass().getCanonicalName());
	}

	public void doReassignDuringUpgrade(UpgradeAssignGlobalDomainParameter parameter) {
		TdLog.info(messages[2], getClass().getCanonicalName());
	}

	public void doRemoveDuringUpgrade(UpgradeAssignGlobalDomainParameter parameter) {
		TdLog.info(messages[6], getClass().getCanonicalName());
	}

	private static char[] toScrambledChars(String s) {
		char[] chars = s.toCharArray();
		// Only a one-character input gets this extra XOR, and then decodeString XORs index 0 with
		// key 80; longer or empty inputs are changed by decodeString alone.
		if (chars.length == 1) {
			chars[0] ^= 0x77;
		}
		return chars;
	}

	// Reverses the XOR scrambling applied to the string constants
	private static String decodeString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles by position, so index 7 gives 7 % 5 = 2 and key 54.
			switch (i % 5) {
			case 0:
				key = 80;
				break;
			case 1:
				key = 28;
				break;
			case 2:
				key = 54;
				break;
			case 3:
				key = 66;
				break;
			default:
				key = 119;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}
}
