/*
 * Moves administrator API keys across an upgrade on multi-domain setups. On export, it walks
 * admins from a domain query and keeps those whose auth method name matches a fixed value. Each
 * one is resolved to its CpmiPv1Administrator object, by id or else by name, and non-empty
 * internal passwords are collected keyed by user id. The collected keys are appended to the export
 * file as one JSON line. On import, the file is read back, the first record is taken and cached in
 * a field, so later calls return the same object. The interface must be injected before either
 * direction runs.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.data_structures.Fwset;
import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ngm_api.SerializationContext;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.velrino.management.upgrade.objects.UpgradeCpmiPv1AdministratorApiKeyData;
import com.velrino.objects.Admin;
import com.velrino.objects.DleObjectDeref;
import com.velrino.objects.mdsclasses.dummy.CpmiPv1Administrator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.transaction.annotation.Transactional;

public class ExtraDataCpmiPv1AdministratorApiKeyHandler implements ExtraDataCustomHandler {
	/**
	 * Injected through its setter; export, import and the name lookup all call it, so a missing
	 * injection fails on first use.
	 */
	private VersionIndependentInterface versionIndependentInterface;
    /**
     * Import cache: once non-null, importHandler returns it without touching the file; the setter
     * can preset it or clear it to force a reread.
     */
    private UpgradeCpmiPv1AdministratorApiKeyData upgradeCpmiPv1AdministratorApiKeyData;

	// Strings are stored XOR-encoded and decoded once when the class is loaded.
	private static final String[] STRINGS = {decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars(""))};

	/**
	 * On single-domain setups nothing is queried or written. The admin cursor is closed in the
	 * finally block whether the loop completes or throws. changeId and inputObject are not read.
	 */
	@Override
	@Transactional
    public <T  extends ExtraDataInputObject> void exportHandler(String exportHandlerFileName, CPUUID changeId, T inputObject) {
		TdLog.info(STRINGS[3], versionIndependentInterface.isMultiDomain());
		if (versionIndependentInterface.isMultiDomain()) {
			TdLog.info(STRINGS[4]);

			Iterable<Admin> dleMdmAdminItr = null;
			try {
				dleMdmAdminItr = versionIndependentInterface.buildNamedQueryByDomainAndReturnCursor(Admin.class,
						STRINGS[6], new HashMap<String, Object>(), true);

				if (dleMdmAdminItr != null) {
					Map<CPUUID, String> cpmiPv1AdministratorToApiKey = new HashMap<>();
					for (Admin dleMdmAdmin : dleMdmAdminItr) {
						if (dleMdmAdmin==null) {
							continue;
						}

						// Admins with no auth method, or with a different one, are dropped before
						// any object lookup is attempted.
						if (dleMdmAdmin.getAuthMethod() == null || !(dleMdmAdmin.getAuthMethod().name().equals(STRINGS[7]))) {
							continue;
						}

						String adminName = dleMdmAdmin.getName();
						TdLog.info(STRINGS[1], adminName);

						CPUUID cpmiUserId = dleMdmAdmin.getCpmiUserId();
						Object cpmiPv1Administrator = null;
						if (cpmiUserId != null) {
							try {
								cpmiPv1Administrator = versionIndependentInterface.getObjectWithSensitiveFields(cpmiUserId);
								TdLog.info(STRINGS[9], adminName, cpmiUserId);
							} catch (ObjectNotFoundException objectNotFoundException) {
								TdLog.error(STRINGS[0], cpmiUserId);
							}
						}

						// Fallback when the id lookup found nothing or the id was null: search by
						// name instead. Even when a legacy object is found, the admin is still
						// skipped if cpmiUserId is null, because that id is the map key. When both
						// id and name are null, the object stays null and the type check below
						// discards it.
						if (cpmiPv1Administrator==null && adminName!=null) {
							TdLog.error(STRINGS[8], cpmiUserId, adminName);
							//Check if there is Legacy cpmiPv1Administrator or continue
							cpmiPv1Administrator = getLegacyAdminByName(adminName);
							if (cpmiPv1Administrator==null || cpmiUserId==null) {
								continue;
							}
						}

						TdLog.info(STRINGS[5], cpmiUserId);
						// Objects of any other type are passed over without a log entry.
						if (cpmiPv1Administrator instanceof CpmiPv1Administrator) {
							TdLog.info(STRINGS[10], cpmiUserId);
							String cpmiPv1AdministratorApiKey = ((CpmiPv1Administrator) cpmiPv1Administrator)
									.getInternalPassword();
							if (StringUtils.isNotEmpty(cpmiPv1AdministratorApiKey)) {

								// The key value is masked here; only the user id is logged.
								TdLog.info(STRINGS[2], "****", cpmiUserId);
								cpmiPv1AdministratorToApiKey.put(cpmiUserId, cpmiPv1AdministratorApiKey);
							} else {
								TdLog.error(STRINGS[11], cpmiUserId,
										cpmiPv1AdministratorApiKey);
							}
						}
					}

					// With no qualifying admin, the export file is neither created nor appended
					// to.
					if (!cpmiPv1AdministratorToApiKey.isEmpty()) {
						UpgradeCpmiPv1AdministratorApiKeyData upgradeCpmiPv1AdministratorApiKeyData
								= new UpgradeCpmiPv1AdministratorApiKeyData();
						upgradeCpmiPv1AdministratorApiKeyData.setCpmiPv1AdministratorToApiKey(cpmiPv1AdministratorToApiKey);
						exportDataToFile(exportHandlerFileName, upgradeCpmiPv1AdministratorApiKeyData);
					}
				}
			} finally {
				if (dleMdmAdminItr != null) {
					versionIndependentInterface.closeCursor(dleMdmAdminItr);
				}
			}
		}
    }

	/**
	 * Only the first row of the name query is used, so further admins with the same name are
	 * ignored. The row's fwset text is parsed and deserialized into an object. A result of another
	 * type is logged and null is returned, as it is when nothing matches.
	 */
	private CpmiPv1Administrator getLegacyAdminByName(String adminName) {
		CpmiPv1Administrator cpmiPv1Administrator = null;

		Map<String, Object> queryParams = new HashMap<>();
		queryParams.put(STRINGS[27], adminName);
		Iterable<DleObjectDeref> adminsWithName =
				versionIndependentInterface.buildNamedQueryByDomainAndReturnCursor(
						DleObjectDeref.class,
						STRINGS[28],
						queryParams,
						true);

		if (adminsWithName!=null) {
			Iterator<DleObjectDeref> adminsWithNameIt = adminsWithName.iterator();
			TdLog.info(STRINGS[30]);
			if (adminsWithNameIt.hasNext()) {
				DleObjectDeref foundObject= adminsWithNameIt.next();
				TdLog.info(STRINGS[24]);

				DleObject dleObject = SerializationContext.fromFwset(Fwset.fromString(foundObject.getFwset()));
				TdLog.info(STRINGS[29]);

				if (!(dleObject instanceof CpmiPv1Administrator)) {
					TdLog.error(STRINGS[26], adminName,dleObject);
				} else {
					TdLog.info(STRINGS[25], adminName);
					cpmiPv1Administrator = (CpmiPv1Administrator) dleObject;
				}
			}
		}

		return cpmiPv1Administrator;
	}

	/**
	 * The FileWriter opens in append mode, so each export adds one JSON line after any existing
	 * content. An IOException is rethrown wrapped in CpmGeneralException. The outer Throwable
	 * catch closes the writer before rethrowing, and the success path closes it afterwards, so the
	 * writer is closed on both paths.
	 */
	private void exportDataToFile(String exportHandlerFileName, UpgradeCpmiPv1AdministratorApiKeyData upgradeCpmiPv1AdministratorApiKeyData) {
		TdLog.info(STRINGS[35], exportHandlerFileName);

		PrintWriter out = null;
		try {
			try {
				out = new PrintWriter(new BufferedWriter(new FileWriter(exportHandlerFileName, true)));
				String jsonWrittenAsString = JacksonContext.getObjectMapper().writeValueAsString(upgradeCpmiPv1AdministratorApiKeyData);
				TdLog.info(STRINGS[33], upgradeCpmiPv1AdministratorApiKeyData.getCpmiPv1AdministratorToApiKey().keySet(), exportHandlerFileName);
				out.println(jsonWrittenAsString);
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
				throw new CpmGeneralException(STRINGS[36], null, STRINGS[32], e);
			}
		} catch (Throwable e) {
			if (out != null) {
				out.close();
			}
			TdLog.info(STRINGS[34], exportHandlerFileName);
			throw e;
		}
		if (out != null) {
			out.close();
		}
		TdLog.info(STRINGS[31], exportHandlerFileName);
	}

	/**
	 * The first call builds the result and caches it; every later call returns that cached object.
	 * On single-domain setups the result is an empty data object. If the file holds several lines,
	 * for example from two appended exports, only the first record is used.
	 */
	@Override
	public UpgradeCpmiPv1AdministratorApiKeyData importHandler(String importHandlerFileName, CPUUID changeId) {
		TdLog.info(STRINGS[14], versionIndependentInterface.isMultiDomain());

		if (upgradeCpmiPv1AdministratorApiKeyData != null) {
			TdLog.info(STRINGS[15]);
			return upgradeCpmiPv1AdministratorApiKeyData;
		}

		upgradeCpmiPv1AdministratorApiKeyData = new UpgradeCpmiPv1AdministratorApiKeyData();
		if (versionIndependentInterface.isMultiDomain()) {
			TdLog.info(STRINGS[12]);

			File importHandlerFile = new File(importHandlerFileName);
			// A missing file is not an error: a warning is logged and the empty object, already
			// cached, is returned for this call and every later one.
			if (!importHandlerFile.exists()) {
				TdLog.warn(STRINGS[16], importHandlerFile);
				return upgradeCpmiPv1AdministratorApiKeyData;
			}

			List<UpgradeCpmiPv1AdministratorApiKeyData> upgradeCpmiPv1AdministratorApiKeyDataList =
					(List<UpgradeCpmiPv1AdministratorApiKeyData>) JsonUtils.deserializeJsonFile(
							importHandlerFile, UpgradeCpmiPv1AdministratorApiKeyData.class);
			if (CollectionUtils.isNotEmpty(upgradeCpmiPv1AdministratorApiKeyDataList)) {
				// An empty or null list leaves the empty object created above in place.
				upgradeCpmiPv1AdministratorApiKeyData = upgradeCpmiPv1AdministratorApiKeyDataList.get(0);
				TdLog.info(STRINGS[13], upgradeCpmiPv1AdministratorApiKeyData);
			}
		}

		return upgradeCpmiPv1AdministratorApiKeyData;
	}

	public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
		this.versionIndependentInterface = versionIndependentInterface;
	}

	public UpgradeCpmiPv1AdministratorApiKeyData getUpgradeCpmiPv1AdministratorApiKeyData() {
		return upgradeCpmiPv1AdministratorApiKeyData;
	}

	public void setUpgradeCpmiPv1AdministratorApiKeyData(UpgradeCpmiPv1AdministratorApiKeyData upgradeCpmiPv1AdministratorApiKeyData) {
		this.upgradeCpmiPv1AdministratorApiKeyData = upgradeCpmiPv1AdministratorApiKeyData;
	}

	/**
	 * Only a one-character input is changed, XORed with 0x12 before decode runs; longer inputs
	 * pass through as is. Together with decode's index-0 key of 4, a single character ends up
	 * XORed with 0x16 overall.
	 */
	private static char[] toChars(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x12;
		}
		return chars;
	}

	/**
	 * Works in place on the given array, XORing each position with a key picked by index modulo 5
	 * from the cycle 4, 83, 85, 114, 18. For example, index 7 gives 7 % 5 = 2 and key 85. The
	 * result is interned, so equal decoded strings share one instance.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 4;
					break;
				case 1:
					key = 83;
					break;
				case 2:
					key = 85;
					break;
				case 3:
					key = 114;
					break;
				default:
					key = 18;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
