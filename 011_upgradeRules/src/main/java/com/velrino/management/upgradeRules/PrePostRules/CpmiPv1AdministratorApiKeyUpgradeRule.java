/*
 * On a multi-domain server, restores API keys carried over from the source version onto legacy
 * CpmiPv1Administrator objects in the system domain after domain import, running after
 * AdministratorsUpgradeRule. applyAction reads a map from CPMI user uid to API key out of the
 * migration extra data. fixApiKeyOnCpmiPv1Administrator pairs each current Admin with its
 * deserialized legacy object by name, using the map built by initLegacyAdminsMap. It writes the
 * key as the internal password and saves every changed object in one update call. Query names,
 * lookup keys and log formats all come from stringTable, which is filled once when the class
 * loads.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.coresvc.ngm_api.SerializationContext;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.upgrade.anno.RelevantDomainsForUpgradeRule;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.ngmImport.UpgradeSystemPostDomainRule;
import com.velrino.management.upgrade.objects.UpgradeCpmiPv1AdministratorApiKeyData;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.Admin;
import com.velrino.objects.mdsclasses.dummy.CpmiPv1Administrator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

@RunPost(phase = RunPost.RunPostPhase.POST_DOMAIN)
@RelevantDomainsForUpgradeRule(releventDomainsByType = DomainType.SYSTEMDOMAIN)
@RunAfter(types = { AdministratorsUpgradeRule.class })
public class CpmiPv1AdministratorApiKeyUpgradeRule extends UpgradeSystemPostDomainRule {
	// Collaborators are injected through the setters below and must be set before applyAction
	// runs; objectStoreSession serves both named queries.
	private ObjectStoreSession objectStoreSession;
	private ServerConfiguration serverConfiguration;

	private MigrateExtraDataSvc migrateExtraDataSvc;

	private static final int STRING_0_ID = 0;
	private static final int STRING_1_ID = 1;
	private static final int STRING_2_ID = 2;
	private static final int STRING_3_ID = 3;
	private static final int STRING_4_ID = 4;
	private static final int STRING_5_ID = 5;
	private static final int STRING_6_ID = 6;
	private static final int STRING_7_ID = 7;
	private static final int STRING_8_ID = 8;
	private static final int STRING_9_ID = 9;
	private static final int STRING_10_ID = 10;
	private static final int STRING_11_ID = 11;
	private static final int STRING_12_ID = 12;
	private static final int STRING_13_ID = 13;
	private static final int STRING_14_ID = 14;
	// Built once during class initialization: each entry passes through prepare and then decode,
	// and the STRING_n_ID constants pick entries by position, so reordering entries changes every
	// lookup that uses them.
	private static final String stringTable[] = new String[] {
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
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")), };

	@Override
	public UpgradeRuleAction applyAction(UpgradeEnvironment environment) {
			// Single-domain servers skip the whole rule but still return UPGRADE, so the upgrade
			// continues normally.
			if (serverConfiguration.isMultiDomain()) {
				// The extra-data id comes from STRING_14_ID, and the result is cast directly to
				// UpgradeCpmiPv1AdministratorApiKeyData, so the exported object for that id must
				// be of that type.
				UpgradeCpmiPv1AdministratorApiKeyData upgradeCpmiPv1AdministratorToApiData = (UpgradeCpmiPv1AdministratorApiKeyData) migrateExtraDataSvc
						.importExtraData(environment.getRootPath(), environment.getCurrDomain(), stringTable[STRING_14_ID]);
				Map<CPUUID, String> cpmiPv1AdministratorToApiKey = upgradeCpmiPv1AdministratorToApiData.getCpmiPv1AdministratorToApiKey();
	
				// MapUtils.isNotEmpty is false for both null and empty maps, so nothing is queried
				// or updated when no keys were exported.
				if (MapUtils.isNotEmpty(cpmiPv1AdministratorToApiKey)) {
					fixApiKeyOnCpmiPv1Administrator(cpmiPv1AdministratorToApiKey);
				}
	
			}
			// Every path that finishes returns UPGRADE; failures surface only as the
			// CpmGeneralException thrown from fixApiKeyOnCpmiPv1Administrator.
			return UpgradeRuleAction.UPGRADE;
	}

	private void fixApiKeyOnCpmiPv1Administrator(Map<CPUUID, String> cpmiPv1AdministratorToApiKey) {
		try {
			// All current Admin objects are loaded, and filtering happens in the loop below rather
			// than in the query.
			List<Admin> admins = objectStoreSession.findWithNamedQuery(Admin.class, stringTable[STRING_5_ID]);
			TdLog.info(stringTable[STRING_4_ID], admins.size());

			Map<String, CpmiPv1Administrator> legacyAdminsMapping = new HashMap<>();
			// Legacy objects are keyed by name, so matching below depends on an Admin and its
			// legacy object having exactly the same name.
			initLegacyAdminsMap(legacyAdminsMapping);
			TdLog.info(stringTable[STRING_8_ID], legacyAdminsMapping.size());

			List<CpmiPv1Administrator> cpmiPv1Administrators = new ArrayList<>();
			for (Admin admin : admins) {
				TdLog.info(stringTable[STRING_9_ID], admin.getName());

				// Only admins whose authentication method enum name equals the STRING_3_ID entry
				// are considered; the String comparison is case-sensitive.
				if (!admin.getAuthMethod().name().equals(stringTable[STRING_3_ID])) {
					continue;
				}

				// The export is keyed by CPMI user uid, not by name, so an admin with no exported
				// entry is left untouched.
				if (!cpmiPv1AdministratorToApiKey.containsKey(admin.getCpmiUserId())) {
					continue;
				}

				TdLog.info(stringTable[STRING_7_ID], admin.getName());

				CpmiPv1Administrator cpmiPv1Administrator = legacyAdminsMapping.get(admin.getName());

				// An admin with an exported key but no legacy object of the same name is skipped
				// after only the info line above.
				if (cpmiPv1Administrator == null) {
					continue;
				}

				String apiKey = cpmiPv1AdministratorToApiKey.get(admin.getCpmiUserId());

				// isNotEmpty rejects both null and empty keys; those are logged as errors and the
				// legacy object is neither changed nor saved.
				if (StringUtils.isNotEmpty(apiKey)) {
					// the key itself is not written to the log
					TdLog.info(stringTable[STRING_1_ID], cpmiPv1Administrator.getName(), "****");
					cpmiPv1Administrator.setInternalPassword(apiKey);
					cpmiPv1Administrators.add(cpmiPv1Administrator);
				} else {
					TdLog.error(stringTable[STRING_10_ID], cpmiPv1Administrator.getName(), apiKey);
				}
			}
			// One batch update saves every modified object; it runs even when the list is empty,
			// for example when no admin passed the filters.
			objectCrudSvc.update(cpmiPv1Administrators);

		} catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
			TdLog.error(stringTable[STRING_6_ID], e);
			throw new CpmGeneralException(stringTable[STRING_2_ID], null, stringTable[STRING_0_ID] + e);
		}
	}

	// loads the serialized legacy CpmiPv1Administrator objects, keyed by name
	private void initLegacyAdminsMap(Map<String, CpmiPv1Administrator> legacyAdminsMapping) {
		// The query and its single parameter come from stringTable entries 12, 11 and 13, and each
		// returned row is a serialized object string.
		List<String> legacyAdmins = objectStoreSession.findFieldsResultsWithOneParamNamedQuery(
				stringTable[STRING_12_ID], stringTable[STRING_11_ID],
				stringTable[STRING_13_ID]);

		for (String cpmiPv1AdministratorString : legacyAdmins) {
			CpmiPv1Administrator cpmiPv1Administrator = (CpmiPv1Administrator) SerializationContext.fromSetString(cpmiPv1AdministratorString);
			// When two legacy objects share a name, the later row overwrites the earlier one in
			// the map.
			legacyAdminsMapping.put(cpmiPv1Administrator.getName(), cpmiPv1Administrator);
		}
	}

	public void setObjectStoreSession(ObjectStoreSession objectStoreSession) {
		this.objectStoreSession = objectStoreSession;
	}

	public void setServerConfiguration(ServerConfiguration serverConfiguration) {
		this.serverConfiguration = serverConfiguration;
	}

	public void setMigrateExtraDataSvc(MigrateExtraDataSvc migrateExtraDataSvc) {
		this.migrateExtraDataSvc = migrateExtraDataSvc;
	}

	// first step of decoding an entry of the string table
	private static char[] prepare(String value) {
		char[] chars = value.toCharArray();
		// Only a one-character entry gets this extra XOR with 0x44; empty and longer entries pass
		// to decode unchanged.
		if (chars.length == 1) {
			chars[0] ^= 0x44;
		}
		return chars;
	}

	// XORs each character with a repeating five-value key
	private static String decode(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key depends on the position modulo 5: index 7 gives 7 % 5 = 2 and uses key 1,
			// while index 5 restarts the cycle with 126.
			switch (index % 5) {
				case 0:
					key = 126;
					break;
				case 1:
					key = 99;
					break;
				case 2:
					key = 1;
					break;
				case 3:
					key = 71;
					break;
				default:
					key = 68;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// intern returns the canonical pooled instance, so equal table entries share one String
		// object.
		return new String(chars).intern();
	}
}
