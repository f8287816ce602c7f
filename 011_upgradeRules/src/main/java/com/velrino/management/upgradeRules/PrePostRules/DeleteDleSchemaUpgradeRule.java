/*
 * After each domain is imported, deletes a schema file under a firewall directory, but only for
 * domains that shouldDeleteDleSchema accepts. apply resolves the directory, from an environment
 * variable for the global domain and from CpRegistry otherwise, then appends a fixed suffix. A
 * missing file counts as already done, and only a failed delete stops the upgrade, by throwing
 * CpmGeneralException.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.cp_registry.CpRegistry;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants.Domains;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.io.File;

@RunPost(phase = RunPost.RunPostPhase.POST_DOMAIN)
public class DeleteDleSchemaUpgradeRule implements UpgradeRulePrePost {
	private ServerConfiguration serverConfiguration;
	private DomainMigrateSvcEx domainMigrateSvcEx;

	private static final int STRING_0_ID = 0;
	private static final int STRING_1_ID = 1;
	private static final int STRING_2_ID = 2;
	private static final int STRING_3_ID = 3;
	private static final int STRING_4_ID = 4;
	private static final int STRING_5_ID = 5;
	private static final int STRING_6_ID = 6;
	private static final String stringTable[] = new String[] {
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")) };

	@Override
	public UpgradeRuleAction apply(UpgradeEnvironment environment) {
		CPUUID domainUid = environment.getCurrDomain();
		// Excluded domains return UPGRADE before any path is resolved or the file system is
		// touched.
		if (!shouldDeleteDleSchema(domainUid)) {
			return UpgradeRuleAction.UPGRADE;
		}
		String fwDir;
		// The global domain reads its directory from the environment variable named by
		// STRING_3_ID; every other domain uses CpRegistry.getFwDir().
		if (Domains.GLOBAL_DOMAIN.equals(domainUid)) {
			fwDir = System.getenv(stringTable[STRING_3_ID]);
		} else {
			fwDir = CpRegistry.getFwDir();
		}
		// Plain concatenation adds no separator, so the suffix entry must supply any separator
		// between the directory and the file name.
		String dleSchemaFilePath = fwDir + stringTable[STRING_0_ID];
		File dleSchemaFile = new File(dleSchemaFilePath);
		// A missing file is logged at info level and counts as success, so repeated runs just log
		// and continue.
		if (!dleSchemaFile.exists()) {
			TdLog.info(stringTable[STRING_1_ID], dleSchemaFilePath, domainUid);
			return UpgradeRuleAction.UPGRADE;
		}
		TdLog.info(stringTable[STRING_6_ID], dleSchemaFilePath, domainUid);
		// File.delete returns false rather than throwing on failure; that result becomes an error
		// log and an exception that stops the rule.
		if (!dleSchemaFile.delete()) {
			TdLog.error(stringTable[STRING_2_ID], dleSchemaFilePath);
			throw new CpmGeneralException(stringTable[STRING_4_ID], null, stringTable[STRING_5_ID] + dleSchemaFilePath);
		}
		return UpgradeRuleAction.UPGRADE;
	}

	// the IPS, system, log and APPI domains never delete the schema file
	private boolean shouldDeleteDleSchema(CPUUID domainUid) {
		// Checks run in this order: the fixed special domains first, then every domain except
		// global on a multi-domain server, then the global domain while it is being migrated.
		if (Domains.IPS_DOMAIN.equals(domainUid) || Domains.SYSTEM_DOMAIN.equals(domainUid) || Domains.LOG_DOMAIN.equals(domainUid) || Domains.APPI_DOMAIN.equals(domainUid)) {
			return false;
		}
		if (serverConfiguration.isMultiDomain() && !Domains.GLOBAL_DOMAIN.equals(domainUid)) {
			return false;
		}
		// getDomainDuringMigrate is checked for null before equals, so this check passes when no
		// migration is in progress.
		if ((domainMigrateSvcEx.getDomainDuringMigrate() != null) && domainMigrateSvcEx.getDomainDuringMigrate().equals(Domains.GLOBAL_DOMAIN)) {
			return false;
		}
		return true;
	}

	public void setServerConfiguration(ServerConfiguration serverConfiguration) {
		this.serverConfiguration = serverConfiguration;
	}

	public void setDomainMigrateSvcEx(DomainMigrateSvcEx domainMigrateSvcEx) {
		this.domainMigrateSvcEx = domainMigrateSvcEx;
	}

	// first step of decoding an entry of the string table
	private static char[] prepare(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			// Only one-character entries get this extra XOR with 3 before decode.
			chars[0] ^= 3;
		}
		return chars;
	}

	// XORs each character with a repeating five-value key
	private static String decode(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key cycles by index modulo 5: index 3 gives 3 % 5 = 3 and key 38, and index 5
			// restarts the cycle with 67.
			switch (index % 5) {
				case 0:
					key = 67;
					break;
				case 1:
					key = 33;
					break;
				case 2:
					key = 98;
					break;
				case 3:
					key = 38;
					break;
				default:
					key = 3;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
