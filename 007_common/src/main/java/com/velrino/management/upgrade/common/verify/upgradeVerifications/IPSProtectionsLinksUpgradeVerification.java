/*
 * Export-phase check that runs a query built from a format string in the static table, filled with
 * the active CMA list and another table string, with two table strings bound as parameters. It
 * passes only when the query returns no rows. Otherwise it records an ERROR whose message lists
 * the returned rows in report form. It is relevant only when at least one active CMA exists.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.QueryUpgradeVerification;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@RunVerification(
		phase = UpgradeVerificationActionPhase.EXPORT_ACTION
)
public class IPSProtectionsLinksUpgradeVerification extends QueryUpgradeVerification {
	/**
	 * Injected through the setter. It must be set before a failing result is reported, because
	 * createSeverityAndMessage calls isMultiDomain on it.
	 */
	private VersionIndependentInterface versionIndependentInterface;
	private static final String[] strings = new String[]{
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer(""))
	};
	@Override
	protected String getQuery() {
		String query = 
			String.format(
					strings[5],
					getEnv().getActiveCmasAsString(),
					strings[6]
			);
		return query;
	}
	@Override
	protected String[] getParams() {
		return new String[] {strings[1], strings[2]};
	}
	@Override
	protected boolean verifyQueryResults(List<Object[]> e) {
		// A null or empty result list both count as nothing found, so the check passes.
		return CollectionUtils.isEmpty(e);
	}
	@Override
	protected void createSeverityAndMessage(List<Object[]> e) {
		StringBuilder upgradeVerificationErrorMessage = new StringBuilder(strings[4]);
		// The multi-domain flag is passed on so the row report can be laid out for multi-domain
		// setups.
		upgradeVerificationErrorMessage.append(
				UpgradeVerificationUtils.addObjectsInReportFormat(
						strings[3], 
						e, 
						versionIndependentInterface.isMultiDomain()
				)
		);
		setMessage(upgradeVerificationErrorMessage.toString());
		setSeverity(UpgradeVerificationFailureSeverity.ERROR);
	}
	@Override
	public String getDisplayName() {
		return strings[0];
	}
	
	@Override
	public boolean isRelevant() {
		// Without active CMAs the query template would be filled with an empty list, so the check
		// is not run at all.
		return !getEnv().getActiveCmas().isEmpty();
	}
	
	public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
		this.versionIndependentInterface = versionIndependentInterface;
	}

	private static char[] toCharBuffer(String vb) {
		char[] cb = vb.toCharArray();
		if (cb.length == 1)
		{
			cb[0] ^= 0x7B;
		}
		return cb;
	}

	/**
	 * Each character is XORed with one of five values chosen by its index modulo 5, so index 5
	 * reuses the value of index 0. The result is interned.
	 */
	private static String decodeString(char[] cb1) {
		char[] cb = cb1;
		int l1 = cb.length;
		int l2 = l1;
		for (int i = 0; i < l2; ++i)
		{
			char c = cb[i];
			int index = i % 5;
			switch (index)
			{
			case 0:
				index = 0x2C;
				break;
			case 1:
				index = 0x15;
				break;
			case 2:
				index = 0x13;
				break;
			case 3:
				index = 0x38;
				break;
			default:
				index = 0x7B;
				break;
			}
			cb[i] = (char) (c ^ index);
		}
		return new String(cb).intern();
	}
}
