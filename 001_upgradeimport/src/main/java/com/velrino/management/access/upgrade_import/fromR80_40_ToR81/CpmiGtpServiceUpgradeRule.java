/*
 * Applies the shared conversion in AbstractCpmiGtpServiceUpgradeRule to CpmiGtpServiceInt objects.
 * It adds only appliesTo and a description string.
 */
package com.velrino.management.access.upgrade_import.fromR80_40_ToR81;

import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.objects.classes.CpmiGtpServiceInt;

@RuleId(id="eaa42744-3267-4e0a-b220-737359aa35c2", version=1)
public class CpmiGtpServiceUpgradeRule extends AbstractCpmiGtpServiceUpgradeRule {
	/**
	 * Declared before the helpers it calls, which is allowed because they are static methods
	 * rather than fields.
	 */
	public static final String description = decode(stringToChars(""));

	/**
	 * Returns CpmiGtpServiceInt rather than one of the dummy service classes used by the sibling
	 * rules.
	 */
	@Override
	public Class<?> appliesTo() {
		return CpmiGtpServiceInt.class;
	}
	
	 /**
	  * A one-character input is XORed with 0x53 here, ahead of decode's positional key.
	  */
	 private static char[] stringToChars(String string) {
	        char[] chars = string.toCharArray();
	        if (chars.length == 1) {
	            chars[0] = (char) (chars[0] ^ 0x53);
	        }
	        return chars;
	    }

	    /**
	     * Uses keys 18, 24, 104, 94 and 83 for positions modulo 5, changing the array in place
	     * before interning.
	     */
	    private static String decode(char[] chars) {
	        for (int pos = 0; pos < chars.length; pos++) {
	            int key = -1;
	            switch (pos % 5) {
	                case 0:
	                    key = 18;
	                    break;
	                case 1:
	                    key = 24;
	                    break;
	                case 2:
	                    key = 104;
	                    break;
	                case 3:
	                    key = 94;
	                    break;
	                default:
	                    key = 83;
	                    break;
	            }
	            chars[pos] = (char) (chars[pos] ^ key);
	        }
	        return new String(chars).intern();
	    }

}
