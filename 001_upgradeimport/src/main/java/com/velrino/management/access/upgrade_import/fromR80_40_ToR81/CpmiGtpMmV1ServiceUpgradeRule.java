/*
 * Applies the shared conversion in AbstractCpmiGtpServiceUpgradeRule to CpmiGtpMmV1Service
 * objects. It adds only appliesTo and a description string.
 */
package com.velrino.management.access.upgrade_import.fromR80_40_ToR81;

import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.objects.classes.dummy.CpmiGtpMmV1Service;

@RuleId(id="48df92b1-ee03-45ad-b515-61e3bac0ac35", version=1)
public class CpmiGtpMmV1ServiceUpgradeRule extends AbstractCpmiGtpServiceUpgradeRule {

	/**
	 * Selects CpmiGtpMmV1Service as the object class; conversion, saving and reference replacement
	 * are all inherited.
	 */
	@Override
	public Class<?> appliesTo() {
		return CpmiGtpMmV1Service.class;
	}
	
	/**
	 * Set once at class initialization using the private helpers below, which shadow nothing in
	 * the base class because those are private there.
	 */
	public static final String description = decode(stringToChars(""));
	 
	 /**
	  * Besides copying, a single-character input is XORed with 0x4b before decoding.
	  */
	 private static char[] stringToChars(String string) {
	        char[] chars = string.toCharArray();
	        if (chars.length == 1) {
	            chars[0] = (char) (chars[0] ^ 0x4b);
	        }
	        return chars;
	    }

	    /**
	     * XORs each character in place with 99, 6, 62, 2 or 75 according to its position modulo 5,
	     * then interns the result.
	     */
	    private static String decode(char[] chars) {
	        for (int pos = 0; pos < chars.length; pos++) {
	            int key = -1;
	            switch (pos % 5) {
	                case 0:
	                    key = 99;
	                    break;
	                case 1:
	                    key = 6;
	                    break;
	                case 2:
	                    key = 62;
	                    break;
	                case 3:
	                    key = 2;
	                    break;
	                default:
	                    key = 75;
	                    break;
	            }
	            chars[pos] = (char) (chars[pos] ^ key);
	        }
	        return new String(chars).intern();
	    }

}
