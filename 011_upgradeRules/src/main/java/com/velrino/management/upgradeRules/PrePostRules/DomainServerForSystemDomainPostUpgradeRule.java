/*
 * Post-upgrade rule that, across every active domain at once, finds partially upgraded records
 * whose type is DomainServer. It rebuilds each DomainServer from its stored JSON with the shared
 * Jackson mapper, writes it through the inherited objectCrudSvc, and then deletes the partial
 * record. The records are handled one at a time and independently: a record with no JSON or with
 * unparsable JSON is skipped and kept, while an update failure is logged and the record is still
 * deleted. setObjectStoreSession must be called before applyAction runs, and applyAction returns
 * UPGRADE whenever it completes normally.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectDeletionException;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dle.queries.CpuuidSetQueryParam;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.dle.queries.StringQueryParam;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.ngmImport.UpgradeSystemPostDomainRule;
import com.velrino.management.upgrade.objects.PartiallyUpgradedObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Looks for partially upgraded DomainServer objects in all active domains.
 * Each one found is deserialized and updated, and its partially upgraded record is then deleted.
 */
@RunPost(phase = RunPost.RunPostPhase.POST_UPGRADE)
public class DomainServerForSystemDomainPostUpgradeRule extends UpgradeSystemPostDomainRule
{
	/**
	 * Used only for the info message logged when the query finds nothing.
	 */
	private static final CPLogger logger = new CPLogger(DomainServerForSystemDomainPostUpgradeRule.class);

	/**
	 * Injected session that runs the named query; it stays null until setObjectStoreSession is
	 * called.
	 */
	private ObjectStoreSession objectStoreSession;

	public void setObjectStoreSession(ObjectStoreSession objSession)
	{
		objectStoreSession = objSession;	
	}

	@Override
	public UpgradeRuleAction applyAction(UpgradeEnvironment upEnv)
	{
		// The keys of the active-domain map are domain UIDs, and they are bound as one set-valued
		// parameter, so a single query covers every domain.
		Set<CPUUID> allDomains = upEnv.getActiveDomains().keySet();

		if (allDomains != null && !allDomains.isEmpty())
		{
			if(allDomains.isEmpty()) {
				return UpgradeRuleAction.UPGRADE;
			}

			// The parameter named by lookupStrings[5] carries the domain set, and the one named by
			// lookupStrings[7] carries the DomainServer class name, so only records of that type
			// match.
			DleQueryParamBase uuidsParameter = new CpuuidSetQueryParam(lookupStrings[5], allDomains);
			DleQueryParamBase typeParam = new StringQueryParam(lookupStrings[7], DomainServer.class.getName());
			// Runs the named query lookupStrings[8] with both parameters; a null result is treated
			// like an empty one.
			final List<PartiallyUpgradedObject> listResults = objectStoreSession.findResultsWithParamsArrayNamedQuery(PartiallyUpgradedObject.class, true, lookupStrings[8], uuidsParameter,
					typeParam);
			if (listResults != null && !listResults.isEmpty())
			{
				TdLog.info(lookupStrings[0], listResults.size());
				for (PartiallyUpgradedObject partially : listResults)
				{
					DomainServer server = null;
					// origId and newUid are used only in log messages.
					CPUUID origId = partially.getOriginalObjId();
					CPUUID newUid = partially.getObjId();
					String serializedString = partially.getSerializedObject();
								
					// Without JSON there is nothing to rebuild, so the record is neither updated
					// nor deleted and stays in the store.
					if(serializedString == null || serializedString.isEmpty()) {// Can't do anything anyway...
						continue;
					}
					
					// An IOException from malformed JSON is logged against the new UID, and the
					// record is left undeleted.
					try {
						server = JacksonContext.getObjectMapper().readValue(serializedString, DomainServer.class);
					} 
					catch (IOException e)
					{
						TdLog.error(lookupStrings[4], newUid, e);
						continue;
					}
					try
					{
						
						// Update failures of the four listed kinds are only logged; any other
						// exception leaves applyAction and ends the loop for the remaining
						// records.
						objectCrudSvc.update(server);
						TdLog.info(lookupStrings[3], server.getObjId());
					} catch (ObjectNotFoundException | ValidationException
							| EntityLockException | ActionCannotBeExecutedException e)
					{
						TdLog.error(lookupStrings[1], newUid, e);
					}//Regardless of the update result, we delete the object
					try
					{
						// If this delete fails, the failure is only logged, so the record can
						// remain and be matched again by the same query.
						objectCrudSvc.delete(partially);
						TdLog.info(lookupStrings[2], newUid, origId);

					} catch (ObjectNotFoundException | ValidationException
							| EntityLockException | ActionCannotBeExecutedException
							| ObjectDeletionException e)
					{
						TdLog.error(lookupStrings[9], newUid, e);
					}


				}
			} else {
				// Reached when the query returns null or an empty list.
				TdLog.info(logger, lookupStrings[6]);
			}

		}

		// Also reached with an empty active-domain set, in which case no query is run.
		return UpgradeRuleAction.UPGRADE;
	}

	/**
	 * Log messages, parameter names and the query name used above, picked by index and built once
	 * at class load through the two fix helpers; reordering the entries changes what each index
	 * yields.
	 */
	private static final String[] lookupStrings = {
				fix(fix("")),
				fix(fix("")),
				fix(fix("")),
				fix(fix("")),
				fix(fix("")),
				fix(fix("")),
				fix(fix("")),
				fix(fix("")),
				fix(fix("")),
				fix(fix(""))
	};

	/**
	 * Converts the string to a char array and XORs its only char with a constant when the length
	 * is exactly 1; arrays of any other length pass through unchanged.
	 */
	private static char[] fix(String s) {
		char[] arr = s.toCharArray();
		if (arr.length == 1) {
			arr[0] ^= 'A';
		}

		return arr;
	}

	/**
	 * XORs each char in place with a key chosen by its index mod 5 (index 7 gives 7 % 5 = 2, so
	 * the case-2 key is used), then builds a String and interns it, so equal results share one
	 * instance.
	 */
	private static String fix(char[] arr) {
		for (int i = 0, arrLength = arr.length; i < arrLength; i++) {
			char c = arr[i];
			switch (i % 5) {
			case 0: c ^= '!'; break;
			case 1: c ^= 'T'; break;
			case 2: c ^= '}'; break;
			case 3: c ^= 'o'; break;
			default:
				c ^= 'A'; break;

			}
			arr[i] = c;
		}

		return (new String(arr)).intern();

	}
}
