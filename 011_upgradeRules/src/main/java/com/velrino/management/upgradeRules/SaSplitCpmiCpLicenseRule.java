/*
 * Runs in the PRE infrastructure phase for CpmiCpLicense objects. Its apply overrides the parent
 * rule's apply and only writes one log line, so the object is left untouched and always upgrades.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.dummy.CpmiCpLicense;

@Infrastructure(phase=Infrastructure.InfrastructurePhase.PRE)
public class SaSplitCpmiCpLicenseRule extends SaSplitLinksReplacementRule {

	@Override
	public Class<?> appliesTo() {
		return CpmiCpLicense.class;
	}

	@Override
	public UpgradeRuleAction apply(Object obj, UpgradeEnvironment upgradeEnv) {
		// The text is computed once in the static block, so no decoding happens per object.
		TdLog.info(message);
		
		return UpgradeRuleAction.UPGRADE;
	}
	
	private static final String message;
	
	static {
		message = decodeString(xorChars(""));
	}
	
	/**
	 * XORs each character in place with a key chosen by position modulo 5, and returns the
	 * interned string.
	 */
	private static String decodeString(char[] buf) {
		final int n = buf.length;
		for (int i=0; i<n; i++) {
			switch(i%5) {
			case 0:
				buf[i] ^= 57;
				break;
			case 1:
				buf[i] ^= 49;
				break;
			case 2:
				buf[i] ^= 40;
				break;
			case 3:
				buf[i] ^= 12;
				break;
			case 4:
				buf[i] ^= 26;
				break;
			}
		}
		return new String(buf).intern();
	}
	
	private static char[] xorChars(String s) {
		char[] buf = s.toCharArray();
		// Only a one-character input is altered before decoding.
		if ( buf.length == 1 ) buf[0] ^= 26;
		return buf;}
}
