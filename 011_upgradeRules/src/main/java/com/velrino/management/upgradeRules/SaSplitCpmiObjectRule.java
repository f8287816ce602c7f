/*
 * Splits a standalone management gateway during an SA-to-SMC or SA-to-MDS split, when the current
 * domain is the split's target domain. For the primary management CpmiGatewayCkp, a new
 * CpmiHostCkp is created. It has the id from SplitSAUtils and takes over the gateway's name, SIC
 * name, interfaces and address. The original gateway is then stripped of its management roles and
 * renamed. For every other gateway, references to the original id in log-server lists and masters
 * are swapped for the new host id. The instance fields carry state between steps within one apply
 * call, and every collaborator must be injected through the setters first.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.cdm.objects.interfaces.NetworkInterface;
import com.velrino.management.coresvc.NewUpgradeManager;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.coresvc.DomainManagementSvc;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunBefore;
import com.velrino.management.upgrade.common.SplitSAUtils;
import com.velrino.management.upgrade.common.UpgradeStatsUtils;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.dummy.CpmiGatewayCkp;
import com.velrino.objects.classes.dummy.CpmiHostCkp;
import com.velrino.objects.classes.dummy.CpmiLogServers;
import com.google.common.base.Strings;

import java.util.ArrayList;

/**
 * Ordered after PartiallyUpgradedCpmiObjectCkpIntForSystemDomainRule, whose
 * changeToTargetIpDuringDomainMigration is called below. Ordered before UpgradeCpmiGatewayCkpInSmc
 * and NetworkInterface handling.
 */
@Infrastructure
@RunBefore(types = {UpgradeCpmiGatewayCkpInSmc.class, NetworkInterface.class})
@RunAfter(types = PartiallyUpgradedCpmiObjectCkpIntForSystemDomainRule.class)
public class SaSplitCpmiObjectRule implements UpgradeRule{

	private ObjectCrudSvc objectCrudSvc;
	private NewUpgradeManager newUpgradeManager;
	private SplitSAUtils splitSAUtils;
	private DomainManagementSvc domainManagementSvc;
	private DomainMigrateSvc domainMigrateSvc;
	private UpgradeManagementObjectInSmc upgradeManagementObjectInSmc;
	private UpgradeStatsUtils upgradeStatsUtils;
	private PartiallyUpgradedCpmiObjectCkpIntForSystemDomainRule partiallyUpgradedCpmiObjectRule;
	
	private static final CPLogger logger = new CPLogger(SaSplitCpmiObjectRule.class);
	
	// Written by createNewCpmiHostForTarget and read by modifyOriginalGatewayObject in the same
	// apply call, so those two must run in that order.
	private boolean ipAddressChanged;
	// Both ids are reloaded from SplitSAUtils at the start of every apply, not kept from earlier
	// objects.
	private CPUUID newCpmiHostId;
	private CPUUID originalCpmiId;

	
	@Override
	public Class target() {
		return appliesTo();
	}
	
	@Override
	public Class<?> appliesTo() {
		return CpmiGatewayCkp.class;
	}

	@Override
	public UpgradeRuleAction apply(Object obj, UpgradeEnvironment upgradeEnv) {
		// Reading the ids afresh means an original id stored back into SplitSAUtils while handling
		// one gateway is seen when later gateways are processed.
		newCpmiHostId =  splitSAUtils.getNewCpmiHostId();
		originalCpmiId =  splitSAUtils.getOriginalCpmiId();
		
		// Objects for which the rule is not relevant still return UPGRADE, unchanged.
		if(isRuleRelevant(obj, upgradeEnv)) {
			CpmiGatewayCkp cpmiGw = (CpmiGatewayCkp)obj;
			//for primary gateway we will create new cpmi host with the same attributes and name
			if (cpmiGw.isPrimaryManagement()) {
				TdLog.info(messages[6]);
				// Host creation must come first: it sets ipAddressChanged and may set the new
				// gateway name that modifyOriginalGatewayObject uses.
				createNewCpmiHostForTarget(obj, upgradeEnv);
				modifyOriginalGatewayObject(obj,  upgradeEnv);
			}
			//for the rest we just change their master server to the (new) cpmi  
			else {
				fixGwReferences(cpmiGw);
			}
		}
		return UpgradeRuleAction.UPGRADE;

	}

	//modify servers in cpmiGw logServers fields to point to the new cpmiHost
	private void fixGwReferences(CpmiGatewayCkp cpmiGw) {
		// With no original id there is nothing to match in the lists, so the gateway is only
		// logged.
		if(originalCpmiId==null) {
			TdLog.warn(messages[22], cpmiGw.getObjId(), cpmiGw.getName());
			return;
		}
		TdLog.info(messages[21], cpmiGw.getObjId(), cpmiGw.getName());
		// Passing false only swaps ids; it never clears the self-log-server flag or adds the new
		// host.
		handleLogServersLists(cpmiGw, false);
		replaceObjidInServersList(cpmiGw.getMasters());
	}

	private boolean isRuleRelevant(Object obj, UpgradeEnvironment upgradeEnv) {
		// Without a new host id from SplitSAUtils the rule never applies, whatever the split
		// operation is.
		if (newCpmiHostId!=null && ( isRelevantForSatoMds(upgradeEnv) || isRelevantForSaToSmc(upgradeEnv))) {
			TdLog.info(messages[4]);
			return true;
		}
		TdLog.info(messages[5], obj);
		return false;
	}
	
	boolean isRelevantForSaToSmc(UpgradeEnvironment upgradeEnv) {
		// Both conditions must hold: the operation is SA_TO_SMC and the current domain is the SMC
		// user domain constant.
		if (SplitSAUtils.SaSplitOperation.SA_TO_SMC.equals(splitSAUtils.getSaSplitTaskOperation()) &&
				upgradeEnv.getCurrDomain().equals(ObjectsConstants.Domains.SMC_USER_DOMAIN)) {
			return true;
		}
		return false;
	}
	
	boolean isRelevantForSatoMds(UpgradeEnvironment upgradeEnv) {
		// Logs the current and target domains before comparing, so a mismatch can be traced.
		TdLog.info(messages[16], upgradeEnv.getCurrDomain(), domainMigrateSvc.getDomainIdMigrateTo());
		if (SplitSAUtils.SaSplitOperation.SA_TO_MDS.equals(splitSAUtils.getSaSplitTaskOperation()) &&
				upgradeEnv.getCurrDomain().equals(domainMigrateSvc.getDomainIdMigrateTo())) {
			return true;
		}
		return false;
	}

	//create  a new cpmiHost that copies the attributes/name from the original cpmiGw
	private void createNewCpmiHostForTarget(Object obj, UpgradeEnvironment upgradeEnv) {
		CpmiGatewayCkp srcCpmiGw = (CpmiGatewayCkp)obj;
	
		//create the new cpmi host
		CpmiHostCkp cpmi = (CpmiHostCkp)objectCrudSvc.create(CpmiHostCkp.class.getCanonicalName());
		cpmi.setObjId(newCpmiHostId);
		cpmi.setPrimaryManagement(true);
		cpmi.setFolder(srcCpmiGw.getFolder());
		cpmi.setName(srcCpmiGw.getName());
		// The gateway's original name is kept in SplitSAUtils before the MDS branch may rename the
		// host.
		splitSAUtils.setOriginalCpmiName(srcCpmiGw.getName());
		cpmi.setSvnVersionName(newUpgradeManager.getServerVersion());
		cpmi.setSicName(srcCpmiGw.getSicName());
		cpmi.setReportingServer(true);
		cpmi.setLogServer(true);
		cpmi.setManagement(true);
		cpmi.setLogIndexer(true);
		cpmi.setConnectionState(messages[7]); 


		//handle interfaces
		cpmi.setInterfaces(srcCpmiGw.getInterfaces());
		TdLog.info(messages[12], cpmi.getInterfaces());
		// This copied address is a starting value; either branch below may replace it.
		cpmi.setIpaddr(srcCpmiGw.getIpaddr()); 
		//if this is sa->mds we will create cpmi object with values from the migration  
		if (SplitSAUtils.SaSplitOperation.SA_TO_MDS.equals(splitSAUtils.getSaSplitTaskOperation())) {
			TdLog.info(messages[14]);
			cpmi.setName(domainMigrateSvc.getServerNameToMigrate());
			partiallyUpgradedCpmiObjectRule.changeToTargetIpDuringDomainMigration(cpmi);
			cpmi.setHostedByMds(domainManagementSvc.getCpNetworkObject(domainManagementSvc.getCurrentMdsId()).getName());
			cpmi.setPrimaryStandAloneWebUiPort(null);
			cpmi.setProtectInternalInterfacesOnly(true);
			cpmi.setComments(messages[9]);
			TdLog.info(messages[11], domainMigrateSvc.getServerIpToMigrate(), srcCpmiGw.getIpaddr());
		}else {
			// The SMC branch lets fixIpAddress adjust the address and clears settings that the
			// host does not keep.
			upgradeManagementObjectInSmc.fixIpAddress(cpmi);
			cpmi.setAbacusServerSetting(null);
			cpmi.setNat(null);
			cpmi.setDataSourceSettings(null);
			cpmi.setDefineLoggingServers(false);
		}
		ipAddressChanged = !cpmi.getIpaddr().equals(srcCpmiGw.getIpaddr()); 
		
		//save the new name for handling the gw object if not set by migration  
		if ( Strings.isNullOrEmpty(splitSAUtils.getNewGwName()) ) {
			splitSAUtils.setNewGwName(cpmi.getName());
			upgradeStatsUtils.setMigrationTypeMessage(splitSAUtils.getSaSplitTaskOperation().toString(), true, true);
		}
		
		try {
			// Persists the host; the listed failures are logged and converted to
			// CpmGeneralException, which ends the rule.
			objectCrudSvc.update(cpmi);
		} catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
			TdLog.error(logger, e, messages[10], e);
			throw new CpmGeneralException(messages[13], null, messages[8]);
		}
	}

	//modify cpmi gw 
	//modify cpmi's connection state
	//clear cpmi's ipaddr if the new host's ipaddr was not changed
	//modify cpmi's name to the new gateway name
	private void modifyOriginalGatewayObject(Object obj, UpgradeEnvironment upgradeEnv) {
		CpmiGatewayCkp cpmiGw = (CpmiGatewayCkp)obj;
		
		TdLog.info(messages[0]);
		
		// When the stored original id is missing or belongs to another object, this gateway's id
		// is adopted and saved to SplitSAUtils. Later non-primary gateways then match against it.
		if(originalCpmiId==null || !originalCpmiId.equals(cpmiGw.getObjId())) {
			TdLog.warn(messages[2], originalCpmiId, cpmiGw.getObjId());
			originalCpmiId=cpmiGw.getObjId(); 
			splitSAUtils.setOriginalCpmiId(originalCpmiId);
		}
		
		cpmiGw.setPrimaryManagement(false);
		cpmiGw.setName(splitSAUtils.getNewGwName());
		// The gateway's address is cleared only when the host kept it; a host with a changed
		// address leaves the gateway its own.
		if (!ipAddressChanged) {
			TdLog.info(messages[1]);
			cpmiGw.setIpaddr(""); 
		}
		cpmiGw.setSicName("");
		cpmiGw.setConnectionState(messages[3]);
		cpmiGw.setLogServer(false); 
		cpmiGw.setManagement(false);
		cpmiGw.setInterfaces(new ArrayList<>());

		// Passing true lets this primary gateway also drop its self-log-server role in favour of
		// the new host.
		handleLogServersLists(cpmiGw, true);
		// Only an absent or empty masters list is replaced, with a list holding just the new host;
		// a non-empty one is left as is here.
		if (cpmiGw.getMasters()==null || cpmiGw.getMasters().isEmpty() ) {
			ArrayList<CPUUID> newMasters = new ArrayList<>();
			newMasters.add(newCpmiHostId);
			cpmiGw.setMasters(newMasters );
		}
	}


	private void handleLogServersLists(CpmiGatewayCkp cpmiGw, boolean selfHandling) {
		// A gateway without log servers is left unchanged by this method.
		CpmiLogServers logServers = (CpmiLogServers)cpmiGw.getLogServers();
		if(logServers!=null) {
			ArrayList<CPUUID> sendAlertsTo = logServers.getSendAlertsTo();
			replaceObjidInServersList(sendAlertsTo);
			ArrayList<CPUUID> sendLogsTo = logServers.getSendLogsTo();
			replaceObjidInServersList(sendLogsTo);
			ArrayList<CPUUID> sendSyslogsTo = logServers.getSendSyslogsTo();
			replaceObjidInServersList(sendSyslogsTo);
			ArrayList<CPUUID> backupLogServers = logServers.getBackupLogServers();
			replaceObjidInServersList(backupLogServers);
			TdLog.info(messages[18], sendAlertsTo, sendLogsTo);

			//if the GW contained self log server we need to handle the logServers  
			if ( selfHandling && logServers.isSelfLogServer() ) {
				TdLog.info(messages[20]);
				logServers.setSelfLogServer(false);
				sendAlertsTo = addNewMgmtInLogServersList(sendAlertsTo);
				sendLogsTo = addNewMgmtInLogServersList(sendLogsTo);
				//backupLogServers - just remove the objid if it's there
				if (backupLogServers!=null && backupLogServers.contains(newCpmiHostId) ){
					TdLog.info(messages[17]);
					backupLogServers.remove(newCpmiHostId);
				}
			}
			// The lists are set back because addNewMgmtInLogServersList returns a new list when it
			// was given null.
			logServers.setSendAlertsTo(sendAlertsTo);
			logServers.setSendLogsTo(sendLogsTo);
			logServers.setSendSyslogsTo(sendSyslogsTo);
			logServers.setBackupLogServers(backupLogServers);
			TdLog.info(messages[19], sendAlertsTo, sendLogsTo);
			cpmiGw.setLogServers(logServers);
		}
	}
	
	// Removes the first occurrence of the original id and appends the new host id at the end: [A,
	// orig, B] becomes [A, B, new]. A null list or an absent id leaves the list unchanged.
	public void replaceObjidInServersList(ArrayList<CPUUID> servers) {
		if ( originalCpmiId==null ) {
			return;
		}
		if(servers!=null && servers.contains(originalCpmiId)) {
			TdLog.info(messages[23], originalCpmiId, newCpmiHostId);
			servers.remove(originalCpmiId);
			servers.add(newCpmiHostId);
		}
	}


	//add the new mgmt server to the list
	public ArrayList<CPUUID> addNewMgmtInLogServersList(ArrayList<CPUUID> servers) {
		// A null list becomes a new list; the new host is added only if absent, so [X] becomes [X,
		// new] while [new] stays the same.
		if(servers==null) {
			servers = new ArrayList<>();
		}
		if (!servers.contains(newCpmiHostId)) {
			TdLog.info(messages[15]);
			servers.add(newCpmiHostId);
		}
		return servers;
	} 
	

	
	
	// ------------------------------------ Injections --------------------------------------------
	
	public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
		this.objectCrudSvc = objectCrudSvc;
	}
	
	public void setNewUpgradeManager(NewUpgradeManager newUpgradeManager) {
		this.newUpgradeManager = newUpgradeManager;
	}

	
	public void setSplitSAUtils(SplitSAUtils splitSAUtils) {
		this.splitSAUtils = splitSAUtils;
	}
	
	public void setDomainManagementSvc(DomainManagementSvc domainManagementSvc) {
		this.domainManagementSvc = domainManagementSvc;
	}
	
	public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
		this.domainMigrateSvc = domainMigrateSvc;
	}
	
	public void setUpgradeManagementObjectInSmc(UpgradeManagementObjectInSmc upgradeManagementObjectInSmc) {
		this.upgradeManagementObjectInSmc = upgradeManagementObjectInSmc;
	}
	
	public void setUpgradeStatsUtils(UpgradeStatsUtils upgradeStatsUtils) {
		this.upgradeStatsUtils = upgradeStatsUtils;
	}
	
	public void setPartiallyUpgradedCpmiHostCkpForSystemDomainRule(PartiallyUpgradedCpmiObjectCkpIntForSystemDomainRule partiallyUpgradedCpmiObjectRule) {
		this.partiallyUpgradedCpmiObjectRule = partiallyUpgradedCpmiObjectRule;
	}

 
 
 
	// Its 24 entries serve as log texts and as values such as connection states and comments,
	// looked up by index throughout the rule.
	private static final String[] messages; 
	// Returns the string's characters; only a one-character input is XORed.
	private static char [] toXorBuffer(String str) {
		char ret[] = str.toCharArray();
		if (ret.length == 1) {
 			ret[0] ^= 78;
   		}
		return ret;
	}
	
	// XORs each character in place with a key chosen by position modulo 5, and returns the
	// interned string.
	private static String fromXorBuffer(char buffer[]) {
		int len = buffer.length;
   		for (int i=0; i<len; i++) {
			switch(i%5) {
			case 0:
				buffer[i] ^= 3;
				break;
			case 1:
				buffer[i] ^= 24;
				break;
			case 2:
				buffer[i] ^= 24;
				break;
			case 3:
				buffer[i] ^= 40;
				break;
			case 4:
				buffer[i] ^= 78;
				break;
			}
		}
		return new String(buffer).intern();
	}    

	static {
		// The array is filled locally, then assigned once to the final field.
		String[] tmp_messages = new String[24]; 
 		tmp_messages[0] = fromXorBuffer(toXorBuffer("")); 
 		tmp_messages[1] = fromXorBuffer(toXorBuffer("")); 
 		tmp_messages[2] = fromXorBuffer(toXorBuffer("")); 
 		tmp_messages[3] = fromXorBuffer(toXorBuffer("")); 
 		tmp_messages[4] = fromXorBuffer(toXorBuffer("")); 
 		tmp_messages[5] = fromXorBuffer(toXorBuffer("")); 
 		tmp_messages[6] = fromXorBuffer(toXorBuffer("")); 
 		tmp_messages[7] = fromXorBuffer(toXorBuffer("")); 
 		tmp_messages[8] = fromXorBuffer(toXorBuffer("")); 
 		tmp_messages[9] = fromXorBuffer(toXorBuffer("")); 
 		tmp_messages[10] = fromXorBuffer(toXorBuffer("")); 
 		tmp_messages[11] = fromXorBuffer(toXorBuffer("")); 
 		tmp_messages[12] = fromXorBuffer(toXorBuffer("")); 
 		tmp_messages[13] = fromXorBuffer(toXorBuffer("")); 
 		tmp_messages[14] = fromXorBuffer(toXorBuffer("")); 
 		tmp_messages[15] = fromXorBuffer(toXorBuffer("")); 
 		tmp_messages[16] = fromXorBuffer(toXorBuffer("")); 
 		tmp_messages[17] = fromXorBuffer(toXorBuffer("")); 
 		tmp_messages[18] = fromXorBuffer(toXorBuffer("")); 
 		tmp_messages[19] = fromXorBuffer(toXorBuffer("")); 
 		tmp_messages[20] = fromXorBuffer(toXorBuffer("")); 
 		tmp_messages[21] = fromXorBuffer(toXorBuffer("")); 
 		tmp_messages[22] = fromXorBuffer(toXorBuffer("")); 
 		tmp_messages[23] = fromXorBuffer(toXorBuffer("")); 
 		messages = tmp_messages;
	}
}
