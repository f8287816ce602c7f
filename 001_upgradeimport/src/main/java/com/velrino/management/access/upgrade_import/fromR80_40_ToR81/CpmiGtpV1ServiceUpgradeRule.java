/*
 * Applies the shared conversion in AbstractCpmiGtpServiceUpgradeRule to CpmiGtpV1Service objects.
 * It adds only appliesTo and a description string.
 */
package com.velrino.management.access.upgrade_import.fromR80_40_ToR81;

import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.objects.classes.dummy.CpmiGtpV1Service;

@RuleId(id = "0e42ba4a-95c7-4096-99e9-fa93db4f1ee3", version = 1)
public class CpmiGtpV1ServiceUpgradeRule extends AbstractCpmiGtpServiceUpgradeRule {

	/**
	 * Selects CpmiGtpV1Service; every other behaviour comes from the abstract base class.
	 */
	@Override
	public Class<?> appliesTo() {
		return CpmiGtpV1Service.class;
	}

	/**
	 * Evaluated once at class load through this class's own private helpers.
	 */
	public static final String description = decode(stringToChars(""));
	 
	 /**
	  * Uses the same 0x14 single-character step as the base class's private helper.
	  */
	 private static char[] stringToChars(String string) {
	      char[] chars = string.toCharArray();
	      if (chars.length == 1) {
	          chars[0] = (char) (chars[0] ^ 0x14);
	      }
	      return chars;
	  }

	  /**
	   * The keys 59, 19, 55, 120 and 20, chosen by position modulo 5, differ from the base class's
	   * table except at the fifth position.
	   */
	  private static String decode(char[] chars) {
	      for (int pos = 0; pos < chars.length; pos++) {
	          int key = -1;
	          switch (pos % 5) {
	              case 0:
	                  key = 59;
	                  break;
	              case 1:
	                  key = 19;
	                  break;
	              case 2:
	                  key = 55;
	                  break;
	              case 3:
	                  key = 120;
	                  break;
	              default:
	                  key = 20;
	                  break;
	          }
	          chars[pos] = (char) (chars[pos] ^ key);
	      }
	      return new String(chars).intern();
	  }
}
