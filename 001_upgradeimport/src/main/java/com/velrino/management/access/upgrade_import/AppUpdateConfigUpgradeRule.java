/*
 * Decides, for each AppUpdateConfig object met during import, whether it gets UPGRADE or SKIP.
 * Outside the APPI domain every object gets UPGRADE. Inside it, the answer follows the
 * upgradeAppiVersion flag held by the per-domain AppiDomainUpgradeEnvironment, so that flag must
 * be computed before objects reach this rule.
 */
package com.velrino.management.access.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.access.objects.access.AppUpdateConfig;
import com.velrino.management.objects_constants.ObjectsConstants.Domains;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgrade.objects.UpgradeEnvironmentForDomain;

@Infrastructure
public class AppUpdateConfigUpgradeRule implements UpgradeRule
{
	private static final CPLogger LOGGER = new CPLogger(AppUpdateConfigUpgradeRule.class);
	private static final String[] MESSAGES = {
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare(""))
	};

	@Override
	public UpgradeRuleAction apply(Object object, UpgradeEnvironment environment)
	{
		// Other domains are not gated here and always get UPGRADE.
		if (!environment.getCurrDomain().equals(Domains.APPI_DOMAIN))
		{
			return UpgradeRuleAction.UPGRADE;
		}

		UpgradeEnvironmentForDomain upgradeEnvironmentForDomain = environment.getUpgradeEnvironmentPerDomain().get(environment.getCurrDomain());

		AppiDomainUpgradeEnvironment appiDomainUpgradeEnvironment = (AppiDomainUpgradeEnvironment) upgradeEnvironmentForDomain;

		// Fails when no environment is stored for the APPI domain. The message is entry 0 followed
		// by either entry 2, when nothing is stored, or the stored object's class name.
		CpAssert.cpassert(appiDomainUpgradeEnvironment != null, MESSAGES[0] + (upgradeEnvironmentForDomain == null ? MESSAGES[2] :
				upgradeEnvironmentForDomain.getClass().getCanonicalName()));

		// The flag is true only when the export release compares strictly greater than the
		// installed one. If the flag is false, including its default when it was never set, the
		// result is SKIP.
		if (appiDomainUpgradeEnvironment.isUpgradeAppiVersion())
		{
			TdLog.info(LOGGER, MESSAGES[1]);

			return UpgradeRuleAction.UPGRADE;
		}
		else {
			TdLog.info(LOGGER, MESSAGES[3]);

			return UpgradeRuleAction.SKIP;
		}
	}

	/**
	 * target simply delegates to appliesTo, so both report AppUpdateConfig.
	 */
	@Override
	public Class target()
	{
		return appliesTo();
	}

	@Override
	public Class<?> appliesTo()
	{
		return AppUpdateConfig.class;
	}

	/**
	 * Returns the characters of text as a new array. Only a one-character input gets an extra XOR
	 * with 0x15 before decode runs.
	 */
	private static char[] prepare(final String text) {
		final char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x15;
		}
		return chars;
	}

	// Decodes the XOR-encoded string constants.
	private static String decode(final char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles by position: index 7 gives 7 % 5 = 2, so key 38, and index 9 gives 4,
			// which falls to the default 21.
			switch (i % 5) {
				case 0: {
					key = 108;
					break;
				}
				case 1: {
					key = 19;
					break;
				}
				case 2: {
					key = 38;
					break;
				}
				case 3: {
					key = 104;
					break;
				}
				default: {
					key = 21;
					break;
				}
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
