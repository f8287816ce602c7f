/*
 * Holds shared upgrade constants: name strings computed by decodeString at class load, a literal
 * emptyString, a set of reserved names, and a UID kept both as a string and as a parsed CPUUID.
 * Static fields initialize in declaration order, and decodeString and toScrambledChars are static
 * methods, so the name fields can call them during that initialization.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.types.CPUUID;

import java.util.HashSet;

public final class UpgradeConstants {

	public static final String upgradeNameA = decodeString(toScrambledChars(""));
	
	public static final String upgradeNameB = decodeString(toScrambledChars(""));

	public static final String upgradeNameC = decodeString(toScrambledChars(""));

	public static final String upgradeNameD = decodeString(toScrambledChars(""));

	public static final String upgradeNameE = decodeString(toScrambledChars(""));

	public static final String emptyString = "";

	public static final String upgradeNameG = decodeString(toScrambledChars(""));

	public static final String upgradeNameH = decodeString(toScrambledChars(""));

	public static final String upgradeNameI = decodeString(toScrambledChars(""));

	public static final String upgradeNameJ = decodeString(toScrambledChars(""));
	
	/**
	 * The anonymous HashSet subclass fills the set in its instance initializer, so the set is
	 * complete as soon as the field is assigned.
	 */
	public static final HashSet<String> reservedNames = new HashSet<String>(){{
		add("");add("");add("");add("");
	}};

	/**
	 * Fields of an interface are implicitly public static final and are set when the interface
	 * initializes.
	 */
	public interface ObjectsUids {
		String IPS_SILENT_WORKSESSION_UID_FOR_EXPORT_STRING = "";
		/**
		 * The CPUUID is parsed from the string constant above, so the two forms always come from
		 * the same text.
		 */
		CPUUID IPS_SILENT_WORKSESSION_UID_FOR_EXPORT =
				CPUUID.fromString(IPS_SILENT_WORKSESSION_UID_FOR_EXPORT_STRING);
	}

	private static char[] toScrambledChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x72;
		}
		return chars;
	}

	// Reverses the XOR scrambling applied to the string constants
	private static String decodeString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// For example, index 6 gives 6 % 5 = 1 and key 66, and index 4 uses the default key
			// 114.
			switch (i % 5) {
			case 0:
				key = 125;
				break;
			case 1:
				key = 66;
				break;
			case 2:
				key = 34;
				break;
			case 3:
				key = 70;
				break;
			default:
				key = 114;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
