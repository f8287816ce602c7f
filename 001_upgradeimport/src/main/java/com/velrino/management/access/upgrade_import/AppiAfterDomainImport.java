/*
 * Once the APPI domain import has finished a revision, marks as expired the applications and
 * application categories recorded before the import. It relies on the AppiDomainUpgradeEnvironment
 * filled by the pre-revision rule, which supplies the UIDs captured before import and the
 * upgradeAppiVersion flag. Each recorded object is loaded, flipped to expired only if it is not
 * expired already, and collected. The collected objects are then written back in one bulk update
 * through objectCrudSvc.
 */
package com.velrino.management.access.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants.Domains;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgrade.objects.UpgradeEnvironmentForDomain;
import com.velrino.objects.appfw.CpmiAppfwAppCategoryInt;
import com.velrino.objects.appfw.CpmiAppfwApplicationInt;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * If the appid version is upgraded, mark the applications and application
 * categories that existed before the import as 'expired'.
 */
@RunPost(phase = RunPost.RunPostPhase.POST_REVISION)
public class AppiAfterDomainImport implements UpgradeRulePrePost
{
	/**
	 * Injected through the setter, and it must be set before apply runs, since apply both reads
	 * and writes objects through it.
	 */
	private ObjectCrudSvc objectCrudSvc;
	private static final CPLogger LOGGER = new CPLogger(AppiAfterDomainImport.class);
	private static final String[] MESSAGES = {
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

	public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc)
	{
		this.objectCrudSvc = objectCrudSvc;
	}

	@Override
	public UpgradeRuleAction apply(UpgradeEnvironment environment)
	{
		// Unlike the per-object AppUpdateConfig rule, which returns UPGRADE here, this rule
		// returns SKIP for other domains.
		if (!environment.getCurrDomain().equals(Domains.APPI_DOMAIN))
		{
			return UpgradeRuleAction.SKIP;
		}

		UpgradeEnvironmentForDomain upgradeEnvironmentForDomain = environment.getUpgradeEnvironmentPerDomain().get(environment.getCurrDomain());

		AppiDomainUpgradeEnvironment appiDomainUpgradeEnvironment = (AppiDomainUpgradeEnvironment) upgradeEnvironmentForDomain;
		CpAssert.cpassert(appiDomainUpgradeEnvironment != null, MESSAGES[4] + (upgradeEnvironmentForDomain == null ? MESSAGES[8] :
				upgradeEnvironmentForDomain.getClass().getCanonicalName()));

		//if the appid version is not upgraded, there is no reason to mark existing apps as "expired".
		if (!appiDomainUpgradeEnvironment.isUpgradeAppiVersion())
		{
			return UpgradeRuleAction.UPGRADE;
		}

		// isNotEmpty is false for both a null and an empty list, so apply then returns UPGRADE
		// without touching the database.
		List<CPUUID> existingAppsList = appiDomainUpgradeEnvironment.getExistingAppsList();
		if (CollectionUtils.isNotEmpty(existingAppsList))
		{
			List<DleObject> bulkObjectsToUpdate = new ArrayList<>();
			//extract all existing apps from the DB
			for (CPUUID existingAppUID : existingAppsList)
			{
				DleObject dbve = null;
				try
				{
					// A single missing UID aborts the whole rule with CpmGeneralException. Updates
					// are sent only after the loop, so nothing has been written yet when that
					// happens.
					dbve = objectCrudSvc.getObject(existingAppUID, ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
				}
				catch (ObjectNotFoundException e) {
					TdLog.error(LOGGER, MESSAGES[5]);
					throw new CpmGeneralException(MESSAGES[1], null, e);
				}
				boolean needToUpdate = false;
				// An object that is neither an application nor a category fails both instanceof
				// checks and is left out of the update, and so does a null result.
				if (dbve instanceof CpmiAppfwApplicationInt)
				{
					CpmiAppfwApplicationInt currApp = (CpmiAppfwApplicationInt) dbve;
					// Already-expired objects are skipped, so the batch holds only real changes.
					// For example, three recorded UIDs with one already expired give a batch of
					// two.
					if (!currApp.isExpired())
					{
						TdLog.info(LOGGER, MESSAGES[6], currApp.getName(), currApp.getObjId());
						currApp.setExpired(true);
						needToUpdate = true;
					}
				}
				else if (dbve instanceof CpmiAppfwAppCategoryInt)
				{
					CpmiAppfwAppCategoryInt currAppCategory = (CpmiAppfwAppCategoryInt) dbve;
					if (!currAppCategory.isExpired())
					{
						TdLog.info(LOGGER, MESSAGES[2], currAppCategory.getName(), currAppCategory.getObjId());
						currAppCategory.setExpired(true);
						needToUpdate = true;
					}
				}

				if (needToUpdate)
				{
					bulkObjectsToUpdate.add(dbve);
				}
			}

			// The update call is made only when at least one object changed, and the logged count
			// is the batch size.
			if (bulkObjectsToUpdate.size() > 0)
			{
				TdLog.info(LOGGER, MESSAGES[3], bulkObjectsToUpdate.size());
				try
				{
					// Sends one bulk call. Any of the four listed exceptions is logged and
					// rethrown wrapped in CpmGeneralException, which stops the rule.
					objectCrudSvc.update(bulkObjectsToUpdate);
				}
				catch (EntityLockException | ActionCannotBeExecutedException | ValidationException | ObjectNotFoundException e)
				{
					TdLog.error(LOGGER, MESSAGES[7]);
					throw new CpmGeneralException(MESSAGES[0], null, e);
				}
			}
		}

		return UpgradeRuleAction.UPGRADE;
	}

	/**
	 * Copies text into a new char array. Only a one-character input is XORed with 0x17 first.
	 */
	private static char[] prepare(final String text) {
		final char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x17;
		}
		return chars;
	}

	// Decodes the XOR-encoded string constants.
	private static String decode(final char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The position picks the key: index 3 gives 3 % 5 = 3, so key 19, and index 5 wraps to
			// 0, so key 66.
			switch (i % 5) {
				case 0: {
					key = 66;
					break;
				}
				case 1: {
					key = 127;
					break;
				}
				case 2: {
					key = 73;
					break;
				}
				case 3: {
					key = 19;
					break;
				}
				default: {
					key = 23;
					break;
				}
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
