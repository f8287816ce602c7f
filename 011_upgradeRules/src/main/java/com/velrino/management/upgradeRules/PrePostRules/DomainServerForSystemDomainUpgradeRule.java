/*
 * Post-domain rule whose annotation limits it to local domains and one fixed domain UID. For the
 * current domain, it finds the partially upgraded records whose type is DomainServer, rebuilds
 * each from its JSON, updates it through the inherited objectCrudSvc and deletes the partial
 * record. A record with no JSON or with unparsable JSON is skipped and kept, while an update
 * failure is logged and the record is still deleted. setObjectStoreSession must be called before
 * the rule runs, and applyAction returns UPGRADE whenever it completes normally.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectDeletionException;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dle.queries.CpuuidQueryParam;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.dle.queries.StringQueryParam;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.upgrade.anno.RelevantDomainsForUpgradeRule;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.ngmImport.UpgradeSystemPostDomainRule;
import com.velrino.management.upgrade.objects.PartiallyUpgradedObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.io.IOException;
import java.util.List;

/**
 * Looks for partially upgraded DomainServer objects in the current domain.
 * Each one found is deserialized and updated, and its partially upgraded record is then deleted.
 */
@RunPost(phase = RunPost.RunPostPhase.POST_DOMAIN)
@RelevantDomainsForUpgradeRule(releventDomainsByType = { DomainType.LOCALDOMAIN }, releventDomainsByUID = { "1e294ce0-367a-11e3-aa6e-0800200c9a66" })



public class DomainServerForSystemDomainUpgradeRule extends UpgradeSystemPostDomainRule
{
	
	// Injected session that runs the named query; it stays null until setObjectStoreSession is
	// called.
	private ObjectStoreSession objectStoreSession;
	
	public void setObjectStoreSession(ObjectStoreSession objSession)
	{
		objectStoreSession = objSession;	
	}

	@Override
	public UpgradeRuleAction applyAction(UpgradeEnvironment upEnv)
	{
		// The current domain is logged before any work, so the log shows which domain each
		// following entry belongs to.
		final CPUUID currDomain = upEnv.getCurrDomain();
		TdLog.info(lookupStrings[0], currDomain );

		fixDomainServerForDomain(currDomain);

		return UpgradeRuleAction.UPGRADE;
	}

	// Public, so it can also be called directly with any domain UID; it needs objectStoreSession
	// to be set, and it gives no result beyond its log entries and store changes.
	public void fixDomainServerForDomain(CPUUID currDomain)
	{

		// Binds a single domain UID, not a set, under the name lookupStrings[8]; typeParam
		// restricts matches to DomainServer records.
		DleQueryParamBase domainUidParameter = new CpuuidQueryParam(lookupStrings[8], currDomain);
		DleQueryParamBase typeParam = new StringQueryParam(lookupStrings[6], DomainServer.class.getName());
		// Runs the named query lookupStrings[3]; a null result is treated like an empty one.
		final List<PartiallyUpgradedObject> listResults = objectStoreSession.findResultsWithParamsArrayNamedQuery(PartiallyUpgradedObject.class, lookupStrings[3], domainUidParameter,
				typeParam);
		if (listResults != null && !listResults.isEmpty())
		{
			TdLog.info(lookupStrings[9], listResults.size());
			for (PartiallyUpgradedObject partially : listResults)
			{
				DomainServer server = null;
				CPUUID origId = partially.getOriginalObjId();
				CPUUID newUid = partially.getObjId();
				String serializedString = partially.getSerializedObject();
								
				// Without JSON there is nothing to rebuild, so the record is neither updated nor
				// deleted.
				if(serializedString == null || serializedString.isEmpty()) {// Can't do anything anyway...
					continue;
				}
				
				// An IOException from malformed JSON is logged against the new UID, and the record
				// is kept.
				try {
					server = JacksonContext.getObjectMapper().readValue(serializedString, DomainServer.class);
				} 
				catch (IOException e)
				{
					TdLog.error(lookupStrings[5], newUid, e);
					continue;
				}
				try
				{
					
					// Only the four listed exception types are caught and logged; any other
					// exception leaves the method and ends the loop.
					objectCrudSvc.update(server);
					TdLog.info(lookupStrings[2], server.getObjId());
				} catch (ObjectNotFoundException | ValidationException
						| EntityLockException | ActionCannotBeExecutedException e)
				{
					TdLog.error(lookupStrings[10], newUid, e);
				}//Regardless of the update result, we delete the object
				try
				{
					// If this delete fails, the failure is only logged, so the same record can be
					// matched again by a later call.
					objectCrudSvc.delete(partially);
					TdLog.info(lookupStrings[4], newUid, origId);

				} catch (ObjectNotFoundException | ValidationException
						| EntityLockException | ActionCannotBeExecutedException
						| ObjectDeletionException e)
				{
					TdLog.error(lookupStrings[1], newUid, e);
				}


			}
		} else {
			// Reached when the query returns null or an empty list for this domain.
			TdLog.info(lookupStrings[7]);
		}

	}
	// Query name, parameter names and log messages picked by index, built once at class load; the
	// entries differ from the other rule's, so the indexes are not interchangeable.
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
		fix(fix("")),
		fix(fix(""))
	};

	// XORs the only char with a constant when the length is exactly 1; arrays of any other length
	// pass through unchanged.
	private static char[] fix(String s) {
		char[] arr = s.toCharArray();
		if (arr.length == 1) {
			arr[0] ^= 'e';
		}

		return arr;
	}

	// XORs each char in place with a key chosen by its index mod 5, then builds a String and
	// interns it.
	private static String fix(char[] arr) {
		for (int i = 0, arrLength = arr.length; i < arrLength; i++) {
			char c = arr[i];
			switch (i % 5) {
			case 0: c ^= 'w'; break;
			case 1: c ^= 2; break;
			case 2: c ^= 'r'; break;
			case 3: c ^= 'c'; break;
			default:
				c ^= 'e'; break;

			}
			arr[i] = c;
		}

		return (new String(arr)).intern();

	}
}
