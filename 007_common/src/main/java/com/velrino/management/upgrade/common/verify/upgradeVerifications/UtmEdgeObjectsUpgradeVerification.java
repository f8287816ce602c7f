/*
 * Export-phase upgrade check built on QueryUpgradeVerification: it supplies a query and its
 * parameters, passes only when the query returns no rows, and otherwise writes an ERROR report
 * that lists the returned objects. The query template, its arguments and the parameter list all
 * depend on whether the server is multi-domain. Every override reads versionIndependentInterface,
 * so the setter must run before the base class calls them. The strings table is filled once, at
 * class initialization, through decodeChars and then decodeString.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.QueryUpgradeVerification;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION)
public class UtmEdgeObjectsUpgradeVerification extends QueryUpgradeVerification {
	/**
	 * Package-private and set only through the setter. Its isMultiDomain answer picks the query,
	 * the parameters and the report layout, so all three must stay in agreement.
	 */
	VersionIndependentInterface versionIndependentInterface;
	private static final String[] strings = {decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars(""))};

	public UtmEdgeObjectsUpgradeVerification() {
	}

	@Override
	protected String getQuery() {
		// The multi-domain branch formats template 3 with entry 1 and the data domain name; the
		// single-domain branch formats template 2 with entry 4. getParams must supply a matching
		// number of values: two in the multi-domain case and one otherwise.
		return this.versionIndependentInterface.isMultiDomain() ? String.format(strings[3], strings[1], ObjectsConstants.Domains.CHECK_POINT_DATA_DOMAIN.toString()) : String.format(strings[2], strings[4], ObjectsConstants.Domains.CHECK_POINT_DATA_DOMAIN.toString());
	}

	@Override
	protected String[] getParams() {
		return this.versionIndependentInterface.isMultiDomain() ? new String[]{strings[8], strings[7]} : new String[]{strings[9]};
	}

	@Override
	protected boolean verifyQueryResults(List<Object[]> results) {
		// CollectionUtils.isEmpty is true for both null and an empty list, so the check passes
		// when no rows come back.
		return CollectionUtils.isEmpty(results);
	}

	@Override
	protected void createSeverityAndMessage(List<Object[]> results) {
		StringBuilder stringBuilder = new StringBuilder(strings[5]);
		// The multi-domain flag is passed on so the row layout in the report matches the query
		// that was run.
		stringBuilder.append(UpgradeVerificationUtils.addObjectsInReportFormat(strings[6], results, this.versionIndependentInterface.isMultiDomain()));
		this.setMessage(stringBuilder.toString());
		this.setSeverity(UpgradeVerificationFailureSeverity.ERROR);
	}

	@Override
	public String getDisplayName() {
		return strings[0];
	}

	public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
		this.versionIndependentInterface = versionIndependentInterface;
	}

	/**
	 * Only a one-character input is changed here, by XOR with 5. Longer and empty inputs come back
	 * as they are, and decodeString is then applied to every result.
	 */
	private static char[] decodeChars(String value) {
		char[] chars;
		if ((chars = value.toCharArray()).length == 1) {
			chars[0] = (char)(chars[0] ^ 5);
		}

		return chars;
	}

	// Reverses the XOR obfuscation of a string constant
	private static String decodeString(char[] chars) {
		// The key repeats every five positions: position 7 takes the key for 7 % 5 = 2. The
		// interned result is the shared canonical String instance.
		for(int index = 0; index < chars.length; ++index) {
			int key;
			switch(index % 5) {
				case 0:
					key = 26;
					break;
				case 1:
					key = 110;
					break;
				case 2:
					key = 68;
					break;
				case 3:
					key = 82;
					break;
				default:
					key = 5;
			}

			chars[index] = (char)(chars[index] ^ key);
		}

		return (new String(chars)).intern();
	}
}
