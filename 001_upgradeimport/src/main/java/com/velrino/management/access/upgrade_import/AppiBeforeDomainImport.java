/*
 * Runs before the APPI domain import revision and records in the shared
 * AppiDomainUpgradeEnvironment what the later rules need. That is the UIDs from a raw query of
 * existing applications, the release recorded on this system, the release carried by the export
 * snapshot, and whether the export is newer. apply calls these steps in a fixed order, because the
 * last step compares the two versions stored by the steps before it. The resulting flag decides
 * whether AppUpdateConfigUpgradeRule upgrades or skips the config, and whether
 * AppiAfterDomainImport expires the recorded applications.
 */
package com.velrino.management.access.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.FileUtils;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.access.dle.beans.AppiUpdateUtils;
import com.velrino.management.access.objects.access.AppUpdateConfig;
import com.velrino.management.coresvc.DleQueryRequest;
import com.velrino.management.coresvc.QuerySvc;
import com.velrino.management.coresvc.RawQueryResponse;
import com.velrino.management.objects_constants.ObjectsConstants.Domains;
import com.velrino.management.upgrade.anno.RunPre;
import com.velrino.management.upgrade.common.UpgradeStatsUtils;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgrade.objects.UpgradeEnvironmentForDomain;
import com.velrino.management.upgrade.objects.UpgradeStatsData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 1. Save a list of all existing applications in the system.
 * Those applications will be marked as 'expired' if the appid version is upgraded.
 * 2. Save the exported and the original appid version
 * 3. if the exported version is bigger than the original version, mark the appid version for upgrade
 */
@RunPre(phase = RunPre.RunPrePhase.PRE_REVISION)
public class AppiBeforeDomainImport implements UpgradeRulePrePost
{
	/**
	 * querySvc and appiUpdateUtils must be injected before apply runs. A missing upgradeStatsUtils
	 * only ends in the logged error of the statistics step, because that step catches every
	 * exception.
	 */
	private QuerySvc querySvc;
	private AppiUpdateUtils appiUpdateUtils;
	private UpgradeStatsUtils upgradeStatsUtils;

	private final String appsQuery = MESSAGES[11];

	private static final CPLogger LOGGER = new CPLogger(AppiBeforeDomainImport.class);

	private static final String[] MESSAGES = {
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare(""))
	};

	public void setQuerySvc(QuerySvc querySvc)
	{
		this.querySvc = querySvc;
	}

	public void setUpgradeStatsUtils(UpgradeStatsUtils upgradeStatsUtils)
	{
		this.upgradeStatsUtils = upgradeStatsUtils;
	}

	public void setAppiUpdateUtils(AppiUpdateUtils appiUpdateUtils)
	{
		this.appiUpdateUtils = appiUpdateUtils;
	}

	@Override
	public UpgradeRuleAction apply(UpgradeEnvironment environment)
	{
		// Other domains get SKIP, so no state is recorded for them.
		if (!environment.getCurrDomain().equals(Domains.APPI_DOMAIN))
		{
			return UpgradeRuleAction.SKIP;
		}

		UpgradeEnvironmentForDomain upgradeEnvironmentForDomain = environment.getUpgradeEnvironmentPerDomain().get(environment.getCurrDomain());

		AppiDomainUpgradeEnvironment appiDomainUpgradeEnvironment = (AppiDomainUpgradeEnvironment) upgradeEnvironmentForDomain;

		CpAssert.cpassert(appiDomainUpgradeEnvironment != null, MESSAGES[5] + (upgradeEnvironmentForDomain == null ? MESSAGES[6] :
				upgradeEnvironmentForDomain.getClass().getCanonicalName()));

		// Order matters here: calculateShouldUpgradeVersion reads the existing and export
		// versions, so both init steps must run before it.
		initExistingAppsList(appiDomainUpgradeEnvironment);

		initExistingAppiVersion(appiDomainUpgradeEnvironment);

		initExportAppiVersion(environment, appiDomainUpgradeEnvironment);

		calculateShouldUpgradeVersion(appiDomainUpgradeEnvironment);

		return UpgradeRuleAction.UPGRADE;
	}

	private RawQueryResponse queryAllAppsUID()
	{
		// The query text comes from entry 10, and -1 is passed as the limit before the raw query
		// is sent.
		DleQueryRequest request = new DleQueryRequest(MESSAGES[10]);
		request.setLimit(-1);
		return querySvc.queryRawObjects(request);
	}

	private void initExistingAppsList(AppiDomainUpgradeEnvironment appiDomainUpgradeEnvironment)
	{
		List<CPUUID> existingAppsList = new ArrayList<>();
		// The raw result list is cast without checks, so each element must be a CPUUID or the loop
		// throws ClassCastException. The elements are copied into a fresh list, which is what the
		// environment stores.
		for (CPUUID existingApp : (List<CPUUID>) (List) queryAllAppsUID().getResultList())
		{
			existingAppsList.add(existingApp);
		}

		TdLog.info(LOGGER, MESSAGES[9], existingAppsList.size());
		appiDomainUpgradeEnvironment.setExistingAppsList(existingAppsList);
	}

	private void initExistingAppiVersion(AppiDomainUpgradeEnvironment appiDomainUpgradeEnvironment)
	{
		// The installed release comes from appiUpdateUtils, while the export release is read from
		// the snapshot in the next step.
		String existingAppiVersion = appiUpdateUtils.getLastModifiedRelease();
		TdLog.info(LOGGER, MESSAGES[4], existingAppiVersion);
		appiDomainUpgradeEnvironment.setExistingAppiVersion(existingAppiVersion);
	}

	private void initExportAppiVersion(UpgradeEnvironment environment, AppiDomainUpgradeEnvironment appiDomainUpgradeEnvironment)
	{
		String snapshotPath = environment.getCurrentPath();

		// Expects the snapshot folder to hold a JSON file named by AppUpdateConfig's fully
		// qualified class name plus the suffix in entry 8. Only the first JSON object read from it
		// is deserialized.
		JsonObject jsonObject = (JsonObject) JsonUtils.readJsonFile(new File(FileUtils.joinPath(snapshotPath, AppUpdateConfig.class.getName() + MESSAGES[8]))).next();

		AppUpdateConfig appUpdateConfig = (AppUpdateConfig) jsonObject.deserialize();

		String exportAppiVersion = appUpdateConfig.getLastModifiedRelease();
		TdLog.info(LOGGER, MESSAGES[7], exportAppiVersion);

		appiDomainUpgradeEnvironment.setExportAppiVersion(exportAppiVersion);
	}

	private void calculateShouldUpgradeVersion(AppiDomainUpgradeEnvironment appiDomainUpgradeEnvironment)
	{
		String exportAppiVersion = appiDomainUpgradeEnvironment.getExportAppiVersion();
		String existingAppiVersion = appiDomainUpgradeEnvironment.getExistingAppiVersion();
		// Uses String.compareTo, which compares character by character. Export "6" against
		// existing "5" gives a positive result and sets the flag, while equal versions give 0 and
		// leave it false, so only a strictly greater export triggers the upgrade.
		if (exportAppiVersion.compareTo(existingAppiVersion) <= 0)
		{
			TdLog.info(LOGGER, MESSAGES[2], exportAppiVersion, existingAppiVersion);
			appiDomainUpgradeEnvironment.setUpgradeAppiVersion(false);
		}
		else
		{
			TdLog.info(LOGGER, MESSAGES[0], exportAppiVersion, existingAppiVersion);
			appiDomainUpgradeEnvironment.setUpgradeAppiVersion(true);
		}

		// Statistics are best effort: any exception is logged and swallowed, and a null stats
		// record is skipped, so the flag set above stands either way.
		try
		{
			UpgradeStatsData upgradeStatsData = upgradeStatsUtils.getUpgradeStatsData(MESSAGES[1]);
			if (upgradeStatsData != null)
			{
				// The export version is recorded as the source and the installed version as the
				// target.
				upgradeStatsData.setAppiVersionSource(exportAppiVersion);
				upgradeStatsData.setAppiVersionTarget(existingAppiVersion);
			}
		}
		catch (Exception e)
		{
			TdLog.error(MESSAGES[3], e);
		}
	}

	/**
	 * Copies text into a new char array. Only a one-character input is XORed with 0x6b first.
	 */
	private static char[] prepare(final String text) {
		final char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x6b;
		}
		return chars;
	}

	// Decodes the XOR-encoded string constants.
	private static String decode(final char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key depends on position: index 4 gives 4 % 5 = 4 and the default key 107, and
			// index 6 wraps to 1, so key 90.
			switch (i % 5) {
				case 0: {
					key = 93;
					break;
				}
				case 1: {
					key = 90;
					break;
				}
				case 2: {
					key = 7;
					break;
				}
				case 3: {
					key = 13;
					break;
				}
				default: {
					key = 107;
					break;
				}
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
