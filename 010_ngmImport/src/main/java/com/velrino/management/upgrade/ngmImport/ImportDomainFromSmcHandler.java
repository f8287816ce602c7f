/*
 * Imports a domain from a single-server source file into a multi-domain server, returning
 * SMC_TO_MDS from init. init stores the source file path, and getDomainIpsVersion later reads
 * extra data from it, so init must run first. preMigrateActions clears a deleted copy of the
 * target domain or refuses to go on, and uponFailureActions removes a half-created target. Before
 * the domain is created, a customer record and a host record for the system domain are built and
 * stored only as serialized PartiallyUpgradedObject wrappers. The host's id may come from the
 * replacement registered by handleMirrorCpmiHostObjIdReplacement.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.FileUtils;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dlecommon.CmaUtils;
import com.velrino.management.dlecommon.ngm_api.DomainWorkSession;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.common.SplitSAUtils;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.ReplaceObjIdManagerSvc;
import com.velrino.management.upgrade.objects.DomainBackupMetaData;
import com.velrino.management.upgrade.objects.ExtraDataObjectGeneral;
import com.velrino.management.upgrade.objects.PartiallyUpgradedObject;
import com.velrino.management.upgrade.objects.UpgradeMachineState;
import com.velrino.objects.Folder;
import com.velrino.objects.classes.CpmiObjectCkpInt;
import com.velrino.objects.classes.dummy.CpmiHostCkp;
import com.velrino.objects.mdsclasses.dummy.CpmiPv1Customer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class ImportDomainFromSmcHandler extends ImportDomainHandler {
    @Autowired
    private SplitSAUtils splitSAUtils;
    @Autowired
    private ReplaceObjIdManagerSvc replaceObjIdManagerSvc;
    protected static final CPLogger logger3 = new CPLogger(ImportDomainFromSmcHandler.class);


    /**
     * Written only by init and read by getDomainIpsVersion.
     */
    private String sourceFilePath;

    /**
     * Log, error and format texts used by index throughout the class, built once at class load by
     * the static helpers at the end of the class.
     */
    private static final String[] encodedStrings = {decode(toChars("")),
            decode(toChars("")),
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
            decode(toChars(""))};


    /**
     * Runs only when the domain is not being cloned and the environment variable keyed by entry 28
     * is empty; otherwise it does nothing.
     */
    @Override
    public void preMigrateActions(String upgradeToolPid, CPUUID domainIdMigrateFrom, String domainName, CPUUID domainId) {
        TdLog.info(logger3, encodedStrings[30], new Object[]{domainMigrateSvc.isCloneDomain()});
        if (!domainMigrateSvc.isCloneDomain() && StringUtils.isEmpty(envVariablesMgr.getValue(encodedStrings[28]))) {
            // Only the first returned id is deleted. If none is found, the code looks for a domain
            // still present under that id's name.
            List<CPUUID> domainsDeleted = domainIdInDB(domainId);
            if (domainsDeleted != null && !domainsDeleted.isEmpty()) {
                TdLog.info(logger3, encodedStrings[27], new Object[]{domainsDeleted.get(0)});
                deleteDomainPermanently(domainsDeleted.get(0));
            } else {
                List<String> domainsNotDeleted = domainNameNotDeletedInDB(domainId);
                if (domainsNotDeleted != null && !domainsNotDeleted.isEmpty()) {
                    String domainDeleted = domainsNotDeleted.get(0);
                    TdLog.info(logger3, encodedStrings[31], new Object[]{domainDeleted});
                    // The first name found is formatted into the message, and the exception stops
                    // the migration before anything is imported.
                    String errorMsg = String.format(encodedStrings[32], domainDeleted);
                    throw new CpmGeneralException(encodedStrings[29], null, errorMsg);
                }
            }
        }
    }

    /**
     * Does nothing for this source.
     */
    @Override
    public void postMigrateActions(String upgradeToolPid) throws IOException {

    }

    @Override
    public void validateMigrate(CPUUID domainMigrateFrom) {
    }

    /**
     * Only the path is kept; useSystemDomain is ignored and the file is not opened here.
     */
    @Override
    public DomainMigrateSvc.MigrateOperation init(File inputSmc, boolean useSystemDomain) throws IOException {
        this.sourceFilePath = inputSmc.getPath();
        return DomainMigrateSvc.MigrateOperation.SMC_TO_MDS;
    }

    /**
     * This source supplies no backup metadata, so callers receive null.
     */
    @Override
    public DomainBackupMetaData getBackupDomainMetaData() {
        return null;
    }

    @Override
    public String getDomainIpsVersion(CPUUID domainIdToMigratePdbTo) {
        // Extra data is read from the stored source path under the key in entry 18. The cast to
        // String assumes the stored data object is a String.
        final ExtraDataObjectGeneral extraData = (ExtraDataObjectGeneral) migrateExtraDataSvc.importExtraData(sourceFilePath, domainIdToMigratePdbTo, encodedStrings[18]);

        // Missing version data is fatal, because nothing later can fall back on a default.
        if (extraData == null) {
            throw new CpmGeneralException(encodedStrings[19], null, encodedStrings[20]);
        }

        return (String) extraData.getDataObject();
    }

    @Override
    public CPUUID getDomainIdMigrateFrom() {
        return ObjectsConstants.Domains.SMC_USER_DOMAIN;
    }

    @Override
    public String getDomainNameMigrateFrom() {
        return ObjectsConstants.Domains.SMC_USER_DOMAIN_NAME;
    }

    @Override
    public String getDomainIpMigrateFrom() {
        return null;
    }

    @Override
    public String getDomainServerNameMigrateFrom() {
        return null;
    }

    @Override
    public boolean isGlobalActive(UpgradeMachineState upgradeMachineState) {
        // When cloning, the target domain's state is checked; otherwise the fixed SMC user domain
        // is checked.
        return upgradeMachineState.isActiveDomain(domainMigrateSvc.isCloneDomain() ? domainMigrateSvc.getDomainIdMigrateTo() : ObjectsConstants.Domains.SMC_USER_DOMAIN);
    }

    @Override
    public boolean isGlobalPrimary(UpgradeMachineState upgradeMachineState) {
        return upgradeMachineState.isPrimaryCmaInDomain(domainMigrateSvc.isCloneDomain() ? domainMigrateSvc.getDomainIdMigrateTo() : ObjectsConstants.Domains.SMC_USER_DOMAIN);
    }

    @Override
    public String getMigratePath(CPUUID upgradeToolPid, String objectId, CPUUID domainId) {
        TdLog.info(encodedStrings[3], new Object[]{domainId});
        //the upgradetoolPid dir name for domain is SYSTEM_DOMAIN, therefor, in case the domain is SMC domain, write the path to the SYSTEM_DOMAIN dir
        if (getDomainIdMigrateFrom().equals(domainId) || domainMigrateSvc.isCloneDomain() && domainMigrateSvc.getDomainIdMigrateTo().equals(domainId)) {
            domainId = ObjectsConstants.Domains.SYSTEM_DOMAIN;
        }
        String str = FileUtils.joinPath(objectId, domainId);
        return str.substring(0, str.length() - 1);//cutting the trailing separator
    }

    @Override
    public void alterPartiallyUpgradedDataBeforeCreateDomain(DomainBase domain, CPUUID domainToBackupId, String domainIpsVersion, String sicKey, String ipAddress) {
        // Only the domain being backed up gets the extra customer and host records; any other
        // domain is logged and left alone.
        if (!domainToBackupId.equals(domain.getObjId())) {
            TdLog.info(encodedStrings[16], new Object[]{domain});
            return;
        }
        TdLog.info(encodedStrings[17], new Object[]{domain});

        // Stays null if activation throws, and in that case null is what the finally block passes
        // on.
        String sessionId = null;
        try {
            sessionId = systemSessionManager.activateAdminSession();
            // Arguments are passed by position: sicKey becomes both the customer name and the
            // folder name, and domainIpsVersion becomes the name used in the host name. The
            // customer is created first because its id becomes the host's owner.
            createHostCkpForSystem(createPv1Customer(domainToBackupId, sicKey), domainToBackupId, domainIpsVersion, sicKey, ipAddress);
        } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
            TdLog.error(encodedStrings[13], e);
            throw new CpmGeneralException(encodedStrings[14], null, encodedStrings[15]);
        } finally {
            systemSessionManager.deactivateAdminSession(sessionId);
        }
    }

    @Override
    public void updateWorkSession(WorkSession workSession, DomainWorkSession domainWorkSession, CPUUID domainToMigratePdbTo) {
        TdLog.info(encodedStrings[5], new Object[]{domainToMigratePdbTo});
        // A session spanning several domains gets a fresh id when the target is the system domain.
        // For example, three domain ids and a SYSTEM_DOMAIN target give a new random id. The
        // domain work session is then pointed at that new id.
        if (workSession.getDomainIds() != null && ObjectsConstants.Domains.SYSTEM_DOMAIN.equals(domainToMigratePdbTo) &&
                workSession.getDomainIds().size() > 1) {
            workSession.setObjId(CPUUID.randomCPUUID());
            domainWorkSession.setWorkSessionId(workSession.getObjId());
        }
        // When the session holds more than one domain work session, it is reduced to just the one
        // passed in; a single entry is left as is.
        if (workSession.getDomainWorkSessions().size() > 1){
            workSession.getDomainWorkSessions().clear();
            workSession.setDomainWorkSessions(new HashSet<>(Arrays.asList(domainWorkSession)));
        }
    }

    @Override
    public CPUUID getDomainIdMigrateTo(CPUUID domainIdMigrateFrom, boolean isForceRandomIdToDomain) {
        // Both arguments are ignored, so each call yields a new random id.
        return CPUUID.randomCPUUID();
    }

    @Override
    public void uponFailureActions(String upgradeToolPid, CPUUID domainMigrateTo) {
        // The admin session is opened in the system domain, and the finally block always closes
        // it.
        String originalTctx = systemSessionManager.activateAdminSession(ObjectsConstants.Domains.SYSTEM_DOMAIN);
        try {
            TdLog.info(logger3, encodedStrings[12], new Object[]{upgradeToolPid});
            // Checking existence first means a failure that happened before the domain was created
            // leaves nothing to delete.
            if (isDomainExistsInDbById(domainMigrateTo)) {
                deleteDomainPermanently(domainMigrateTo);
            }
        } finally {
            systemSessionManager.deactivateAdminSession(originalTctx);
        }

    }

    /**
     * Finds the backed-up domain's server record on this MDS, its folder and the MDS network
     * object, throwing ObjectNotFoundException when any is missing. It then builds a management
     * host from them and stores it only as a serialized wrapper linked to domainToBackupId.
     */
    private void createHostCkpForSystem(CpmiPv1Customer customer, CPUUID domainToBackupId, String name, String folderName, String ipAddress) throws ActionCannotBeExecutedException, ObjectNotFoundException, EntityLockException, ValidationException {
        DomainServer domainServer = (DomainServer) partiallyUpgradedSvc.findObjectByPartiallyUpgradedObjectAndCondition(domainToBackupId, DomainServer.class, new ImportDomainFromSmcHandler$1().init(domainManagementSvc.getCurrentMdsId()));
        // Rejects a null result and also a server recorded on a different MDS.
        if (domainServer == null || !domainServer.getMds().equals(domainManagementSvc.getCurrentMdsId())) {
            throw new ObjectNotFoundException(encodedStrings[10]);
        }

        // The folder is matched by full path built from folderName, so a different spelling or
        // parent finds nothing.
        Folder folder = (Folder) partiallyUpgradedSvc.findObjectByPartiallyUpgradedObjectAndCondition(domainToBackupId, Folder.class, new ImportDomainFromSmcHandler$2(folderName));

        if (folder == null) {
            throw new ObjectNotFoundException(encodedStrings[6]);
        }

        //In order to create a host for the system domain, we need to retrieve the network mgmt object of the MDS
        CpNetworkObject mgmtNetworkObject = (CpNetworkObject) objectCrudSvc.getObject(domainManagementSvc.getCurrentMdsId(), ObjectCrudSvc.ObjectInfo.BASIC_ONLY);

        if (mgmtNetworkObject == null) {
            throw new ObjectNotFoundException(encodedStrings[9]);
        }

        CpmiObjectCkpInt system = (CpmiObjectCkpInt) objectCrudSvc.createInstance(CpmiHostCkp.class, null, false);
        system.setName(String.format(encodedStrings[7], name, folderName));

        // In an SA_TO_MDS split with a new host id, the host id is derived from that id. Otherwise
        // it is the replacement id kept for the primary server's legacy id in the system domain.
        if (splitSAUtils.getNewCpmiHostId() != null && SplitSAUtils.SaSplitOperation.SA_TO_MDS.equals(splitSAUtils.getSaSplitTaskOperation())) {
            CPUUID systemObjId = CmaUtils.calcSystemObjIdFromCmaObjId(splitSAUtils.getNewCpmiHostId());
            TdLog.info(encodedStrings[11], new Object[]{systemObjId});
            system.setObjId(systemObjId);
        } else {
            system.setObjId(replaceObjIdManagerSvc.getReplacedObjId(ObjectsConstants.Domains.SYSTEM_DOMAIN, domainServer.getLegacyServer()));
        }
        system.setFolder(folder.getObjId());
        // The hosting MDS name is fetched again through domainManagementSvc instead of being read
        // from mgmtNetworkObject.
        system.setHostedByMds(domainManagementSvc.getCpNetworkObject(domainManagementSvc.getCurrentMdsId()).getName());
        system.setIpaddr(ipAddress);
        system.setManagement(true);
        system.setPrimaryManagement(true);
        system.setLogServer(true);
        system.setLogIndexer(true);
        system.setSvnVersionName(encodedStrings[8]);
        system.setMds(mgmtNetworkObject.getLegacyObject());
        // Links the host to the customer created just before this call.
        system.setOwner(customer.getObjId());
        //wrap the host object in a partially upgraded object
        Set<CPUUID> relatedDomains = new HashSet<>();
        relatedDomains.add(domainToBackupId);
        // The host is not saved as a live object; only its serialized form is kept, related to the
        // backed-up domain alone.
        this.createPartiallyUpgradedObject(system.getObjId(), system.getClass().getCanonicalName(), system, relatedDomains);
    }

    /**
     * Creates a customer in the global objects folder that records the original domain id as a
     * string. It is stored only as a serialized wrapper and returned so the host can use its id as
     * owner.
     */
    private CpmiPv1Customer createPv1Customer(CPUUID originalDomainId, String domainName) throws ActionCannotBeExecutedException, ObjectNotFoundException, EntityLockException, ValidationException {
        // create a pv1 customer object for the domain
        CpmiPv1Customer pv1 = (CpmiPv1Customer) objectCrudSvc.createInstance(CpmiPv1Customer.class, null, true);
        pv1.setName(domainName);
        pv1.setNgmDomainId(originalDomainId.toString());
        pv1.setFolder(ObjectsConstants.Folders.GLOBAL_OBJECTS_OBJID);
        Set<CPUUID> objsSet = new HashSet<>();
        objsSet.add(originalDomainId);
        createPartiallyUpgradedObject(pv1.getObjId(), pv1.getClass().getCanonicalName(), pv1, objsSet);
        return pv1;
    }

    /**
     * Wraps any object as a PartiallyUpgradedObject placed in the folder found at the path in
     * entry 26. The object is serialized with the shared Jackson mapper, and the wrapper is
     * returned after update.
     */
    private PartiallyUpgradedObject createPartiallyUpgradedObject(CPUUID objId, String originalObjClass, Object object, Set<CPUUID> objsSet) throws ActionCannotBeExecutedException, ObjectNotFoundException, EntityLockException, ValidationException {
        PartiallyUpgradedObject partiallyUpgradedObject = (PartiallyUpgradedObject) objectCrudSvc.create(PartiallyUpgradedObject.class.getCanonicalName());
        partiallyUpgradedObject.setFolder(objectStore.readFolderIdByPath(encodedStrings[26]));
        partiallyUpgradedObject.setOriginalObjId(objId);
        partiallyUpgradedObject.setOriginalObjClass(originalObjClass);
        partiallyUpgradedObject.setRelevantDomains(objsSet);
        try {
            // update is reached only after serialization succeeds; a JsonProcessingException is
            // logged and rethrown as CpmGeneralException.
            partiallyUpgradedObject.setSerializedObject(JacksonContext.getObjectMapper().writeValueAsString(object));
        } catch (JsonProcessingException e) {
            TdLog.error(encodedStrings[22], new Object[]{objId, e});
            throw new CpmGeneralException(encodedStrings[25], null, encodedStrings[24]);
        }
        TdLog.info(encodedStrings[23], new Object[]{originalObjClass, objId});
        objectCrudSvc.update(partiallyUpgradedObject);
        return partiallyUpgradedObject;
    }

    @Override
    public boolean shouldBeMarkedAsClone() {
        // A forced clone always wins; otherwise the result depends on whether the primary domain
        // server's legacy server already exists here.
        if (isForceCloneDomain()) {
            return true;
        }
        try {
            CPUUID serverId = domainMigrateSvc.getPrimaryDomainServer().getLegacyServer();
            // The fetched object is ignored: if the lookup succeeds the domain counts as a clone,
            // and only ObjectNotFoundException yields false. Other exceptions propagate.
            objectCrudSvc.getObject(serverId, ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
            return true;
        } catch (ObjectNotFoundException e) {
            TdLog.info(logger3, encodedStrings[4]);
            return false;
        }
    }

    @Override
    public CPUUID handleMirrorCpmiHostObjIdReplacement() {
        //register the legacy server id of the primary domain server for replacement in the system domain
        final CPUUID systemModuleId = domainMigrateSvc.getPrimaryDomainServer().getLegacyServer();
        // Registers the primary server's legacy id for replacement in the system domain, the same
        // domain createHostCkpForSystem later asks for a replacement id.
        replaceObjIdManagerSvc.addObjIdToReplace(ObjectsConstants.Domains.SYSTEM_DOMAIN, systemModuleId);
        return systemModuleId;
    }

    @Override
    public String getFromNameForDescription() {
        // Example: an original machine name "gw1" yields entry 21 followed by " gw1". A null
        // upgradeStatsUtils or an empty or null name yields entry 21 alone.
        return encodedStrings[21] + (upgradeStatsUtils != null && !Strings.isNullOrEmpty(upgradeStatsUtils.getOriginalMachineName()) ? " " + upgradeStatsUtils.getOriginalMachineName() : "");
    }

    /**
     * Only a single-char input is changed, by XOR with 0x68; any other length is returned as is.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x68;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key that repeats every five positions. For example, index 7
     * gives 7 % 5 = 2 and key 74. The interned result lets equal texts share one String.
     */
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
