/*
 * Applies the shared conversion in AbstractCpmiGtpServiceUpgradeRule to CpmiGtpMmV0Service
 * objects. Only appliesTo and the description string are defined here; everything else is
 * inherited.
 */
package com.velrino.management.access.upgrade_import.fromR80_40_ToR81;

import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.objects.classes.dummy.CpmiGtpMmV0Service;

@RuleId(id="08dd3b87-2614-4ac3-b0c4-a0901f222c5b", version=1)
public class CpmiGtpMmV0ServiceUpgradeRule extends AbstractCpmiGtpServiceUpgradeRule {

	/**
	 * Names the object class for this rule, while the inherited target still returns JsonObject
	 * for the records it receives.
	 */
	@Override
	public Class<?> appliesTo() {
		return CpmiGtpMmV0Service.class;
	}
	
	/**
	 * Computed at class initialization through this class's own private helpers, not the base
	 * class's ones.
	 */
	public static final String description = decode(stringToChars(""));
	 
	 /**
	  * A one-character input is XORed with 0x77 here before decode applies its positional key.
	  */
	 private static char[] stringToChars(String string) {
	        char[] chars = string.toCharArray();
	        if (chars.length == 1) {
	            chars[0] = (char) (chars[0] ^ 0x77);
	        }
	        return chars;
	    }

	    /**
	     * Same scheme as the base class's decode, but with keys 30, 102, 11, 83 and 119 for
	     * positions modulo 5.
	     */
	    private static String decode(char[] chars) {
	        for (int pos = 0; pos < chars.length; pos++) {
	            int key = -1;
	            switch (pos % 5) {
	                case 0:
	                    key = 30;
	                    break;
	                case 1:
	                    key = 102;
	                    break;
	                case 2:
	                    key = 11;
	                    break;
	                case 3:
	                    key = 83;
	                    break;
	                default:
	                    key = 119;
	                    break;
	            }
	            chars[pos] = (char) (chars[pos] ^ key);
	        }
	        return new String(chars).intern();
	    }

}
