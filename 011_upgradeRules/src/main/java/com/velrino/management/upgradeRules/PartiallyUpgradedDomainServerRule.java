/*
 * Decides how each DomainServer object is carried through an upgrade, either passing it to the
 * normal upgrade or recording it as a partially upgraded object and skipping it. apply first fixes
 * the server's legacy fields. When a domain migration is running, it retargets servers of the
 * source domain to the destination domain, and the primary server gets the current MDS id and
 * legacy name and IP. Otherwise it adjusts the legacy IP from the server configuration and any
 * change-IP request. Servers in default domains are upgraded directly. The rest have their active
 * flag recomputed from the stored machine state, which is loaded once and cached in
 * upgradeMachineState, and are then saved through partiallyUpgradedUtils. Every service apply uses
 * reaches it through the setters, so they must be set before the first call.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.dlecommon.CmaUtils;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.coresvc.DomainManagementSvc;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;
import com.velrino.management.upgrade.common.SplitSAUtils;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.itf.ReplaceObjIdManagerSvc;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.ChangeMachineIp;
import com.velrino.management.upgrade.objects.UpgradeDomainStateData;
import com.velrino.management.upgrade.objects.UpgradeDomainStateMds;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgrade.objects.UpgradeMachineState;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Infrastructure
@RunAfter(types = CpNetworkObject.class)
public class PartiallyUpgradedDomainServerRule implements UpgradeRule {

	/**
	 * Built once at class load through fromKeyedChars. apply and the lookup helper pick entries by
	 * fixed index, so inserting or reordering entries changes which text each log call or
	 * exception uses.
	 */
	private static final String[] messages = {
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars(""))
    };

	private static final CPLogger logger = new CPLogger(PartiallyUpgradedDomainServerRule.class);
	private DomainMigrateSvc domainMigrateSvc;
	private DomainMigrateSvcEx domainMigrateSvcEx;
    private ObjectCrudSvc objectCrudSvc;
	private DomainManagementSvc domainManagementSvc;
    private PartiallyUpgradedUtils partiallyUpgradedUtils;
    private ObjectStoreSession objectStoreSession;
    private SplitSAUtils splitSAUtils;
    private MigrateExtraDataSvc migrateExtraDataSvc;
    private ReplaceObjIdManagerSvc replaceObjIdManagerSvc;
    /**
     * Cached across apply calls on this instance; stays null until the first server outside a
     * default domain is handled while no migration is running.
     */
    private UpgradeMachineState upgradeMachineState;
    private ServerConfiguration serverConfiguration;
    private UpgradeManagementObjectInSmc upgradeManagementObjectInSmc;

	public UpgradeRuleAction apply(Object o, UpgradeEnvironment upgradeEnvironment) {

        DomainServer server = (DomainServer) o;
        CPUUID cpmiHostId = splitSAUtils.getNewCpmiHostId();
        // Applies only when a new CPMI host id exists and the server is active in the SMC user
        // domain; the legacy server becomes the system object id derived from that host id.
        if(cpmiHostId != null && server.isActive() && server.getDomain().equals(ObjectsConstants.Domains.SMC_USER_DOMAIN)){
            TdLog.info(messages[13],  cpmiHostId, server.getObjId());
            CPUUID systemObjId = CmaUtils.calcSystemObjIdFromCmaObjId(cpmiHostId);
            server.setLegacyServer(systemObjId);
        }

		if (domainMigrateSvcEx.getDomainDuringMigrate() != null) {

            // Skips a server from another domain unless the migration is a clone or an import to
            // SMC backup; in those two cases it falls through unchanged or into the retarget
            // branch below.
            if (!domainMigrateSvc.getDomainIdMigrateFrom().equals(server.getDomain())
                    && !domainMigrateSvc.isCloneDomain()
                    && !domainMigrateSvc.isDomainDuringImportToSMCBackup()) {
                
                return UpgradeRuleAction.SKIP;
            }
            else if (domainMigrateSvc.getDomainIdMigrateFrom().equals(server.getDomain())
                    || (domainMigrateSvc.isCloneDomain() && domainMigrateSvc.getDomainIdMigrateTo().equals(server.getDomain()))) {
                // Reached for servers of the source domain, or in a clone for servers already in
                // the destination domain; both end up in the destination domain.
                server.setDomain(domainMigrateSvc.getDomainIdMigrateTo());

                // set MDS C0nnID
                DomainServer primaryDomainServer = domainMigrateSvc.getPrimaryDomainServer();
                TdLog.info(messages[10], primaryDomainServer);
                // Only the primary domain server of the migration gets the current MDS id and
                // legacy data, and never during an import to SMC backup.
                if (primaryDomainServer.getObjId().equals(server.getObjId())
                        && !domainMigrateSvc.isDomainDuringImportToSMCBackup()) {
                    TdLog.info(messages[17], domainManagementSvc.getCurrentMdsId(),
                                domainMigrateSvc.getServerNameToMigrate(),
                                domainMigrateSvc.getServerIpToMigrate(), server.getObjId());
                    server.setMds(domainManagementSvc.getCurrentMdsId());
                    // Every operation other than MDS_TO_SMC copies the migrated server's name and
                    // IP into the legacy fields.
                    if(!DomainMigrateSvc.MigrateOperation.MDS_TO_SMC.equals((domainMigrateSvc.getMigrateTaskOperation()))) {
                        TdLog.info(messages[5]);
                        server.setLegacyServerName(domainMigrateSvc.getServerNameToMigrate());
                        server.setLegacyServerIp((domainMigrateSvc.getServerIpToMigrate()));
                    }
                    else {
                        // MDS To SMC mso should not have legacy IP
                        TdLog.info(messages[14]);
                        server.setLegacyServerName("");
                        server.setLegacyServerIp("");
                    }
                }
            }

        }
		else{
            TdLog.info(logger, messages[8], !serverConfiguration.isMultiDomain(), !serverConfiguration.isSmcBackup()
                    , !serverConfiguration.isLogServer(), server.getServerType());
            // Only on a machine that is not multi-domain, not SMC backup and not a log server is a
            // CMA server's non-empty legacy IP cleared.
            if(!serverConfiguration.isMultiDomain() && !serverConfiguration.isSmcBackup() && !serverConfiguration.isLogServer()){
                if (DomainServer.ServerType.CMA.equals(server.getServerType()) && !Strings.isNullOrEmpty(server.getLegacyServerIp())) {
                    TdLog.info(logger, messages[15]);
                    server.setLegacyServerIp("");
                }
            }

            TdLog.info(messages[18], server.getDomain(), !partiallyUpgradedUtils.areDefaultDomains(server.getDomain()),
                    server.getLegacyServerName(), server.getObjId());
            // For an SMC-type server in a non-default domain that has a legacy name, a pending
            // change-IP request for that name replaces the legacy IP with its new IPv4 address;
            // with no request the IP stays as it was.
            if ((serverConfiguration.isMultiDomain() || serverConfiguration.isSmcBackup()) && DomainServer.ServerType.SMC.equals(server.getServerType())
                    && !partiallyUpgradedUtils.areDefaultDomains(server.getDomain()) && !Strings.isNullOrEmpty(server.getLegacyServerName())) {
                ChangeMachineIp changeMachineIp = upgradeManagementObjectInSmc.getChangeIpRequest(server.getLegacyServerName(), upgradeEnvironment);
                if(changeMachineIp != null) {
                    TdLog.info(messages[16], server.getLegacyServerName(), server.getLegacyServerIp(), changeMachineIp.getNewIpAddress4());
                    server.setLegacyServerIp(changeMachineIp.getNewIpAddress4());
                }
            }
        }

        // Default-domain servers return UPGRADE here unless an import to SMC backup is running, so
        // everything below handles only non-default domains or that import.
        if (!domainMigrateSvc.isDomainDuringImportToSMCBackup() && partiallyUpgradedUtils.areDefaultDomains(server.getDomain())) {
            return UpgradeRuleAction.UPGRADE;
        }

        TdLog.info(messages[6], server.getObjId(), server.getDomain(), server.getMds(), server.isActive());

        if (domainMigrateSvcEx.getDomainDuringMigrate() == null) {

            if(upgradeMachineState == null){
                // Loaded from the environment's root path on first need and reused by later calls.
                upgradeMachineState = (UpgradeMachineState) migrateExtraDataSvc.importExtraData(upgradeEnvironment.getRootPath(),null,messages[9]);
            }

            // The server's MDS id is resolved to its network object; if none is found the server
            // is logged and skipped without being recorded as partially upgraded.
            CpNetworkObject cpNetworkObject = domainManagementSvc.getCpNetworkObject(server.getMds());
            if (cpNetworkObject == null) {
                // Log error and skip.
                TdLog.error(messages[19], server.getMds(), server.getObjId(), server.getDomain());
                return UpgradeRuleAction.SKIP;
            }
            CPUUID activeMDSObjId = cpNetworkObject.getLegacyObject();
            // Only UpgradeDomainStateMds entries change the active flag; a null or other entry for
            // the domain leaves it as it was.
            UpgradeDomainStateData upgradeDomainStateData = upgradeMachineState.getDomainStatePerMachine().get(server.getDomain());
            if (upgradeDomainStateData instanceof UpgradeDomainStateMds) {
                UpgradeDomainStateMds upgradeDomainStateMds = (UpgradeDomainStateMds) upgradeDomainStateData;
                CPUUID domainActiveMdsId = upgradeDomainStateMds.getActiveMdsId();
                TdLog.info(messages[7], server.getObjId(), server.getDomain(), server.getMds(), activeMDSObjId, domainActiveMdsId);
                if (domainActiveMdsId != null) {
                    // Active only when the recorded active MDS matches the MDS object's legacy id,
                    // e.g. recorded A and legacy A gives true, while A against B gives false.
                    server.setActive(domainActiveMdsId.equals(activeMDSObjId));
                    TdLog.info(messages[12], domainActiveMdsId.equals(activeMDSObjId));
                }
                else {
                    TdLog.error(messages[11], server.isActive());
                    // With no recorded active MDS for the domain, the server is forced inactive.
                    server.setActive(false);
                }
            }
        }

        // The record is scoped to the server's own domain, which after a migration is already the
        // destination domain.
        Set<CPUUID> relevantDomainsList = new HashSet<>();
        relevantDomainsList.add(server.getDomain());
        partiallyUpgradedUtils.updatePartiallyUpgradedObject(server.getObjId(),server.getClass().getCanonicalName(),server,relevantDomainsList);

		// SKIP keeps the normal upgrade away from a server that is now held as a partially
		// upgraded object.
		return UpgradeRuleAction.SKIP;
	}

	/**
	 * Looks up the network object of a domain server's MDS. It throws CpmGeneralException when the
	 * server or its MDS id is null and returns null when no object has that id; with several
	 * matches only the first is returned.
	 */
	private CpNetworkObject getCpNetworkObjectByCpmiObjectCkp(CPUUID cpmiObjCkp, DomainServer domainServer){

        CPUUID systemObjId = CmaUtils.calcSystemObjIdFromCmaObjId(cpmiObjCkp);
        if(domainServer == null){
            TdLog.error(logger, messages[4], systemObjId);
            throw new CpmGeneralException(messages[0], null);
        }
        CPUUID mdsId = domainServer.getMds();
        if (mdsId == null) {
            TdLog.error(logger, messages[1], systemObjId);
            throw new CpmGeneralException(messages[2], null);
        }

        List<CPUUID> objIDs = new ArrayList<>();
        objIDs.add(mdsId);
        List<CpNetworkObject> cpNetworkObjectList = objectCrudSvc.getObjectsByClassAndIds(CpNetworkObject.class,
                objIDs, false);
        if (cpNetworkObjectList == null || cpNetworkObjectList.size() == 0) {
            // Log warning (not a definign MdsId?)
            TdLog.info(logger, messages[3]);
            return null;
        }
        return cpNetworkObjectList.get(0);
    }

	/**
	 * Same class as appliesTo, so both entry points select DomainServer objects.
	 */
	public Class target() {
		return appliesTo();
	}

	@Override
	public Class<?> appliesTo() {
		return DomainServer.class;
	}

	public DomainMigrateSvc getDomainMigrateSvc() {
		return domainMigrateSvc;
	}

	public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
		this.domainMigrateSvc = domainMigrateSvc;
	}

	public void setDomainMigrateSvcEx(DomainMigrateSvcEx domainMigrateSvcEx) {
		this.domainMigrateSvcEx = domainMigrateSvcEx;
	}


	public DomainManagementSvc getDomainManagementSvc() {
		return domainManagementSvc;
	}

	public void setDomainManagementSvc(DomainManagementSvc domainManagementSvc) {
		this.domainManagementSvc = domainManagementSvc;
	}

	public ObjectCrudSvc getObjectCrudSvc() {
        return objectCrudSvc;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setPartiallyUpgradedUtils(PartiallyUpgradedUtils partiallyUpgradedUtils) {
        this.partiallyUpgradedUtils = partiallyUpgradedUtils;
    }

    public ObjectStoreSession getObjectStoreSession() {
        return objectStoreSession;
    }

    public void setObjectStoreSession(ObjectStoreSession objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }


    public void setSplitSAUtils(SplitSAUtils splitSAUtils) { this.splitSAUtils = splitSAUtils; }

    public void setMigrateExtraDataSvc(MigrateExtraDataSvc migrateExtraDataSvc){
        this.migrateExtraDataSvc = migrateExtraDataSvc;
    }

    public void setReplaceObjIdManagerSvc(ReplaceObjIdManagerSvc replaceObjIdManagerSvc) {
        this.replaceObjIdManagerSvc = replaceObjIdManagerSvc;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    public void setUpgradeManagementObjectInSmc(UpgradeManagementObjectInSmc upgradeManagementObjectInSmc) {
        this.upgradeManagementObjectInSmc = upgradeManagementObjectInSmc;
    }

    private static final char MASTER_XOR_KEY = 0x1c;
    private static final int MASTER_KEY_BREAK = 5;

    /**
     * Changes the array only when the input is one character long; longer input comes back as its
     * plain char array.
     */
    private static char[] toKeyedChars(final String data) {

        char[] chars = data.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= MASTER_XOR_KEY;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by index modulo MASTER_KEY_BREAK, so keys repeat
     * every five positions; e.g. index 7 uses getCryoXorKey(2). The caller's array is modified
     * because modData aliases data.
     */
    private static String fromKeyedChars(final char[] data) {

        char[] modData = data;
        int size = data.length;
        for (int index = 0; index < size; index++) {
            modData[index] ^= (char) getCryoXorKey(index % MASTER_KEY_BREAK);
        }
        String result = new String(modData);
        return result.intern(); // Not normally something you should do..
    }

    /**
     * Positions 0 to 3 have their own keys; position 4 and any other value fall back to
     * MASTER_XOR_KEY.
     */
    private static int getCryoXorKey(final int iteration) {
        switch (iteration) {
            case 0:
                return 0x68;
            case 1:
                return 0x44;
            case 2:
                return 0x4e;
            case 3:
                return 0x7a;
            default:
                return MASTER_XOR_KEY;
        }
    }

}
