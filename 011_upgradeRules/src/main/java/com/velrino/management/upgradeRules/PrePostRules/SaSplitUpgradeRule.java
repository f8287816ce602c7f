package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.upgrade.anno.RunPre;
import com.velrino.management.upgrade.common.SplitSAUtils;
import com.velrino.management.upgrade.common.UpgradeStatsUtils;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.MachineTypeData;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgrade.objects.UpgradeStatsData;

/**
 * This rule runs in the pre upgrade phase.
 * It imports the machine type data, checks whether it is a SA and, if so,
 * which type of split to perform.
 */

@RunPre(phase=RunPre.RunPrePhase.PRE_UPGRADE)
public class SaSplitUpgradeRule implements UpgradeRulePrePost {

	private static final CPLogger logger = new CPLogger(SaSplitUpgradeRule.class);

	private ServerConfiguration serverConfiguration;
	private MigrateExtraDataSvc migrateExtraDataSvc;
	private SplitSAUtils splitSAUtils;
	private UpgradeStatsUtils upgradeStatsUtils;
	private DomainMigrateSvc domainMigrateSvc;
	private UpgradeStatsData upgradeStatsData;
	
	private static final String[] messages = {
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars(""))
	};

	
	public UpgradeRuleAction apply(UpgradeEnvironment environment) {
		// importing extra data file from source machine - will be used on later 
		MachineTypeData machineTypeData = (MachineTypeData) migrateExtraDataSvc.importExtraData(environment.getRootPath(),null, messages[0]);
		// Loading upgrade stats
		upgradeStatsData = upgradeStatsUtils.getUpgradeStatsAllDomains();
		
		boolean isSaSplitOperation = false;

		if(!serverConfiguration.isStandalone()) {
			if (machineTypeData.isSa()) {

				isSaSplitOperation = true;
				//Calculate random id 	
				CPUUID cpmiHostId = CPUUID.randomCPUUID();
				TdLog.info(messages[1], cpmiHostId, machineTypeData.getOriginalSaId());
				// the new cpmiHostId is random, the original one is taken from the imported data
				splitSAUtils.setNewCpmiHostId(cpmiHostId);
				splitSAUtils.setOriginalCpmiId(machineTypeData.getOriginalSaId());

				if (serverConfiguration.isMultiDomain()) {

					splitSAUtils.setSaSplitTaskOperation(SplitSAUtils.SaSplitOperation.SA_TO_MDS);
					
					//In case of SA to MDS gw name will be the server name to migrate
					//(only if it is defined)
					if(domainMigrateSvc.getServerNameToMigrate() != null){
						splitSAUtils.setNewGwName(domainMigrateSvc.getServerNameToMigrate());
						//setting sa split operation to upgrade stats
						upgradeStatsUtils.setMigrationTypeMessage(splitSAUtils.getSaSplitTaskOperation().toString(), true, true);
					}
				}
				else{
					splitSAUtils.setSaSplitTaskOperation(SplitSAUtils.SaSplitOperation.SA_TO_SMC);

					//In case of SA to SMC take gw name from upgrade stats
					if(upgradeStatsData != null){
						splitSAUtils.setNewGwName((String)upgradeStatsData.getLocalMachine().get(messages[3]));
						//setting sa split operation to upgrade stats
						upgradeStatsUtils.setMigrationTypeMessage(splitSAUtils.getSaSplitTaskOperation().toString(), true, true);
					}
				}
				TdLog.info(messages[2], splitSAUtils.getSaSplitTaskOperation());
			}
		}

		//updating upgrade stats
		updateUpgradeStats(serverConfiguration.isStandalone(), isSaSplitOperation);

		return UpgradeRuleAction.UPGRADE;
	}

	private void updateUpgradeStats(boolean standAlone, boolean isSaSplit) {

		if (upgradeStatsData != null) {
			TdLog.info(messages[4], standAlone);
			upgradeStatsData.setStandAlone(standAlone);
			upgradeStatsData.setSaSplit(isSaSplit);

		}
	}
	

	public void setServerConfiguration(ServerConfiguration serverConfiguration) {
		this.serverConfiguration = serverConfiguration;
	}

	public void setMigrateExtraDataSvc(MigrateExtraDataSvc migrateExtraDataSvc) {
		this.migrateExtraDataSvc = migrateExtraDataSvc;
	}
	
	public void setSplitSAUtils(SplitSAUtils splitSAUtils) {
		this.splitSAUtils = splitSAUtils;
	}

	public void setUpgradeStatsUtils(UpgradeStatsUtils upgradeStatsUtils) {
		this.upgradeStatsUtils = upgradeStatsUtils;
	}

	public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
		this.domainMigrateSvc = domainMigrateSvc;
	}

	// Decoding of the obfuscated string constants
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x16;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 8;
					break;
				case 1:
					key = 58;
					break;
				case 2:
					key = 101;
					break;
				case 3:
					key = 47;
					break;
				default:
					key = 22;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
