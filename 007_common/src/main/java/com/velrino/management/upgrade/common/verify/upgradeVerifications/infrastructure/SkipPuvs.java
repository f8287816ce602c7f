/*
 * Builds a map from each verification's simple class name to its display name. On each verify it
 * reads a flag list through FlagsFileHandler and sets skipAll when an entry, after a regex removes
 * part of it, equals a fixed value. It records only entries that name a known verification. verify
 * fails whenever anything is to be skipped, so the skip appears in the report with WARNING
 * severity. shouldSkipAll and shouldSkipPuv reflect the flag only after verify has run, and
 * repeated runs add to the same sets and never reset skipAll.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.common.FlagsFileHandler;
import com.velrino.management.upgrade.common.verify.UpgradeVerification;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationAction;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.UpgradeVerificationUtils;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Read skipped upgrade verifications from the flags read by FlagsFileHandler. The flag holds a list of the names of
 * the puvs to be skipped.
 */
public class SkipPuvs implements UpgradeVerification 
{
	private final Set<String> skippedPuvs;
	// Display names of the skipped puvs
	private final Set<String> skippedDisplayNames;
	private final HashMap<String, String> displayNames;
	private boolean skipAll;
	private final static String key = decodeString(xorToChars(""));
	
	private static final String[] strings = { decodeString(xorToChars("")), 
			decodeString(xorToChars("")), 
			decodeString(xorToChars("")), 
			decodeString(xorToChars("")), 
			decodeString(xorToChars("")),
			decodeString(xorToChars("")), 
			decodeString(xorToChars("")), 
			decodeString(xorToChars("")) };
	
	public SkipPuvs(Iterable<UpgradeVerification> allUpgradeVerifications) 
	{
		skippedPuvs = new HashSet<String>();
		skippedDisplayNames = new HashSet<String>();
		displayNames = new HashMap<String, String>();
		skipAll = false;

		// With a null list, as from the no-arg constructor, displayNames stays empty, so no flag
		// entry is ever recorded and only skip-all can make verify fail.
		if (allUpgradeVerifications == null) {
			return;
		}

		for (UpgradeVerification upgradeVerification : allUpgradeVerifications) {
			// Keyed by simple class name, so flag entries must use that name; two classes with the
			// same simple name keep only the last display name.
			displayNames.put(upgradeVerification.getClass().getSimpleName(), upgradeVerification.getDisplayName());
		}

	}

	public SkipPuvs() 
	{
		this(null);
	}

	@Override
	public UpgradeVerificationResult verify(final UpgradeVerificationEnvironment environment) {
		setSkipPuvsList();
		// FAIL here marks that skipping is in effect rather than a broken system.
		return (skipAll || !skippedPuvs.isEmpty()) ? UpgradeVerificationResult.FAIL : UpgradeVerificationResult.PASS;
	}

	@Override
	public UpgradeVerificationAction[] getVerifyAction() {
		return new UpgradeVerificationAction[]{};
	}

	@Override
	public String getVerificationFailureMessage() {
		String basicFailureMessage = strings[7];

		// The skip-all message leaves out the list of names, since every verification is affected.
		if (skipAll) {
			return basicFailureMessage + strings[5];
		}

		return basicFailureMessage + UpgradeVerificationUtils.addStringInReportFormat(strings[6],skippedDisplayNames);
	}

	@Override
	public String getDisplayName() {return strings[0];}

	@Override
	public UpgradeVerificationFailureSeverity getVerificationFailureSeverity() 
	{
		return UpgradeVerificationFailureSeverity.WARNING;
	}

	public boolean shouldSkipAll() 
	{
		return skipAll;
	}

	public boolean shouldSkipPuv(String name) 
	{
		return skippedPuvs.contains(name);
	}

	private void setSkipPuvsList() 
	{
		String regexRemoveShortcut = strings[1];

		for (String puvName : FlagsFileHandler.getFlagListValue(strings[2])) {
			// The OR keeps skipAll true once any entry matches; the regex is applied only to this
			// comparison, while the lookup below uses the raw entry.
			skipAll = skipAll || puvName.replaceAll(regexRemoveShortcut, "").equals(strings[3]);

			// Unknown names are dropped: a flag listing two names where only one is in
			// displayNames adds one entry to each set.
			if (displayNames.get(puvName) != null) {
				skippedPuvs.add(puvName);
				skippedDisplayNames.add(displayNames.get(puvName));
			}
		}
		
		TdLog.info(strings[4], skippedPuvs.toString());
	}
	
	private static char[] xorToChars(String var) {
		char[] buff = var.toCharArray();
		if (buff.length == 1) {
			buff[0] = (char) (buff[0] ^ ' ');
		}
		return buff;

	}

	/**
	 * Each character is XORed with a key chosen by its position modulo 5, and the result is
	 * interned.
	 */
	private static String decodeString(char[] buff) {
		for (int i = 0, len = buff.length; i < len; i++) {
			buff[i] = (char) (buff[i] ^ (i % 5 == 0 ? 0x14 : i % 5 == 1 ? 0x10 : i % 5 == 2 ? 0x68 : i % 5 == 3 ? 0x21 : 0x20));
		}
		return new String(buff).intern();
	}
}
