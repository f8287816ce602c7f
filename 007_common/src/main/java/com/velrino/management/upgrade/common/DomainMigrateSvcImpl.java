/*
 * Holds the state of one domain migration between machines: the source and destination domain ids
 * and names, the target server, the kind of operation, and flags for export, clone and import.
 * Several calls pass through to domainMigrateSvcEx, and a few also update a local copy, so
 * setDomainMigrateSvcEx must run before those calls. The main logic takes the objects of a user
 * domain and sends their objids, in batches of up to 500, to a native query on a lazily fetched
 * object-store session. It groups the ids the query returns by object class. The STRINGS table is
 * built once, when the class loads, by prepareChars and decodeChars.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;
import com.velrino.management.upgrade.common.impl.Utils;
import com.velrino.management.upgrade.common.itf.ObjectStoreUpgradeInterface;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.objects.DomainBackupMetaData;
import com.velrino.management.upgrade.objects.UserDomainLinkToIpsParameters;
import com.velrino.management.upgrade.objects.UserDomainObjectsExtraDataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation for Migrate Domain service - during migrate domain to another machine
 */
public class DomainMigrateSvcImpl implements DomainMigrateSvc{
    /** Encoded string constants, decoded on class load. */
    private static final String[] STRINGS = {decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars(""))};

    /** The logger. */
    private static final CPLogger logger = new CPLogger(DomainMigrateSvcImpl.class);

    /**
     * Kept here and also pushed to domainMigrateSvcEx by its setter, so the local getter and the
     * delegate agree.
     */
    private boolean domainDuringImportToSMCBackup;

    private CPUUID domainIdMigrateTo;

    private CPUUID domainIdMigrateFrom;

    private String domainNameMigrateTo;

    private String domainNameMigrateFrom;

    private String serverNameToMigrate;

    private String serverIpToMigrate;

    /**
     * May stay null; the getter returns an empty list in that case.
     */
    private List<UserDomainLinkToIpsParameters.IpsObject> ipsObjectsUsedInLinksOfDomain;

    /**
     * Outer key is the object class from getObjClass, inner key is the objid. It is null when it
     * was built from missing input.
     */
    private Map<String, Map<CPUUID, UserDomainObjectsExtraDataObject.UserDomainObject>> objidsUsedInDestinationMachineByClass;

    /**
     * Null means not set yet; getMigrateTaskOperation reports it as UNDEFINED.
     */
    private DomainMigrateSvc.MigrateOperation migrateTaskOperation = null;

    private DomainServer primaryDomainServer = null;

    /** Object store session. */
    protected ObjectStoreUpgradeInterface objectStoreSession = null;

    /**
     * Used without a null check by the pass-through methods, so it must be injected before any of
     * them runs.
     */
    protected DomainMigrateSvcEx domainMigrateSvcEx;

    /**
     * Dropped by finishMigrateDomainOperation when a migration ends.
     */
    private DomainBackupMetaData domainBackupMetaData;


    private boolean duringExportDomainTask;
    private CPUUID localExportedDomain;
    private boolean cloneDomain = false;
    /**
     * SMC_TO_MDS always counts as an import, and MDS_TO_MDS counts only when the delegate reports
     * no restore in progress. An unset operation reads as UNDEFINED and gives false. Because of
     * short-circuiting, the delegate is asked about a restore only for MDS_TO_MDS.
     */
    @Override
    public boolean isDuringDomainImportToMds() {
        return
                DomainMigrateSvc.MigrateOperation.SMC_TO_MDS.equals(getMigrateTaskOperation()) ||
                        (DomainMigrateSvc.MigrateOperation.MDS_TO_MDS.equals(getMigrateTaskOperation()) &&
                                !domainMigrateSvcEx.isDomainDuringRestore());
    }

    public boolean isImportedUserDomain(CPUUID domainId){
        // The delegate's current domain is fetched only while an import is running, and equals is
        // called on that value, not on domainId.
        return domainMigrateSvcEx.isDuringDomainImport() &&
                domainMigrateSvcEx.getDomainDuringMigrate().equals(domainId);
    }

    public void setDomainDuringMigrate(CPUUID domainDuringMigrate, boolean duringExport){
        // Only forwards the call; no local field changes.
        domainMigrateSvcEx.setDomainDuringMigrate(domainDuringMigrate,duringExport);
    }

    @Override
    public boolean isDomainDuringImportToSMCBackup() {
        return domainDuringImportToSMCBackup;
    }

    public void setDomainDuringImportToSMCBackup(boolean domainDuringImportToSMCBackup) {
        // Sets the local flag and the delegate in the same call, so the two stay in step.
        this.domainDuringImportToSMCBackup = domainDuringImportToSMCBackup;
        domainMigrateSvcEx.setDomainDuringImportToSMCBackup(domainDuringImportToSMCBackup);
    }

    public void finishMigrateDomainOperation() {
        // The delegate ends the operation first, then the backup metadata is released. The ids,
        // names and flags held here are not reset.
        domainMigrateSvcEx.finishMigrateDomainOperation();
        domainBackupMetaData = null;
    }

    public List<UserDomainLinkToIpsParameters.IpsObject> getIpsObjectsUsedInLinksOfDomain() {
        // When nothing was set, each call returns a new empty list, so changes made to it are not
        // stored.
        return ipsObjectsUsedInLinksOfDomain != null ? ipsObjectsUsedInLinksOfDomain : new ArrayList<UserDomainLinkToIpsParameters.IpsObject>();
    }

    public void setIpsObjectsUsedInLinksOfDomain(List<UserDomainLinkToIpsParameters.IpsObject> ipsObjectsUsedInLinksOfDomain) {
        this.ipsObjectsUsedInLinksOfDomain = ipsObjectsUsedInLinksOfDomain;
    }

    @Override
    public DomainMigrateSvc.MigrateOperation getMigrateTaskOperation() {
        // Never returns null, so callers can compare with equals directly.
        return migrateTaskOperation == null ? DomainMigrateSvc.MigrateOperation.UNDEFINED : migrateTaskOperation;
    }

    public void setMigrateTaskOperation(DomainMigrateSvc.MigrateOperation migrateTaskOperation) {
        this.migrateTaskOperation = migrateTaskOperation;
    }

    @Override
    public CPUUID getDomainIdMigrateTo() {
        return domainIdMigrateTo;
    }

    public void setDomainIdMigrateTo(CPUUID domainIdMigrateTo) {
        this.domainIdMigrateTo = domainIdMigrateTo;
    }

    @Override
    public CPUUID getDomainIdMigrateFrom() {
        return domainIdMigrateFrom;
    }

    public void setDomainIdMigrateFrom(CPUUID domainIdMigrateFrom) {
        this.domainIdMigrateFrom = domainIdMigrateFrom;
    }

    @Override
    public String getDomainNameMigrateTo() {
        return domainNameMigrateTo;
    }

    public void setDomainNameMigrateTo(String domainNameMigrateTo) {
        this.domainNameMigrateTo = domainNameMigrateTo;
    }

    @Override
    public String getDomainNameMigrateFrom() {
        return domainNameMigrateFrom;
    }

    public void setDomainNameMigrateFrom(String domainNameMigrateFrom) {
        this.domainNameMigrateFrom = domainNameMigrateFrom;
    }

    public String getServerNameToMigrate() {
        return serverNameToMigrate;
    }

    public void setServerNameToMigrate(String serverNameToMigrate) {
        this.serverNameToMigrate = serverNameToMigrate;
    }

    @Override
    public String getServerIpToMigrate() {
        return serverIpToMigrate;
    }

    public void setServerIpToMigrate(String serverIpToMigrate) {
        this.serverIpToMigrate = serverIpToMigrate;
    }

    public void setObjidsUsedInDestinationMachineByClass(UserDomainObjectsExtraDataObject objectsExtraDataObject){
        // Recomputes the map from the given destination data. Null data, or data with no object
        // list, stores null.
        objidsUsedInDestinationMachineByClass = getUsedObjidsInDestinationMachine(objectsExtraDataObject);
    }

    public Map<String, Map<CPUUID, UserDomainObjectsExtraDataObject.UserDomainObject>> getObjidsUsedInDestinationMachineByClass(){
        return objidsUsedInDestinationMachineByClass;
    }

    public DomainServer getPrimaryDomainServer() {
        return primaryDomainServer;
    }

    public void setPrimaryDomainServer(DomainServer primaryDomainServer) {
        this.primaryDomainServer = primaryDomainServer;
    }

    /**
     * Return all native objids that used in the user domain in the destination machine.
     * @param objectsExtraDataObject user domain.
     * @return map of native objects used in migrated domain, grouped by class.
     */
    @Transactional
    private Map<String, Map<CPUUID, UserDomainObjectsExtraDataObject.UserDomainObject>>
    getUsedObjidsInDestinationMachine(UserDomainObjectsExtraDataObject objectsExtraDataObject){
        // Both the data object and its list must be present; otherwise an error is logged and null
        // is returned, not an empty map.
        if(objectsExtraDataObject != null && objectsExtraDataObject.getUserDomainObjects() != null){
            // Caps how many ids are joined into one native query.
            int maxObjects = 500;
            Map<String, Map<CPUUID, UserDomainObjectsExtraDataObject.UserDomainObject>> nativeObjectsUsedInUserDomain =
                    new HashMap<>();
            // Maps each objid seen so far to its object. It is never cleared between batches, so
            // every id a query returns can be resolved back to its object.
            Map<CPUUID, UserDomainObjectsExtraDataObject.UserDomainObject> nativeDomainObjectsUsedInUserDomain =
                    new HashMap<>();
            // Holds only the ids of the current batch; it is cleared after each query.
            List<CPUUID> nativeObjIds = new ArrayList<>(maxObjects);
            // The template receives the batch ids joined with STRINGS[1] through String.format.
            String sqlQueryToCheckUsedObjids = STRINGS[0];
            Iterator<UserDomainObjectsExtraDataObject.UserDomainObject> iterator =
                    objectsExtraDataObject.getUserDomainObjects().iterator();
            while (iterator.hasNext()) {
                UserDomainObjectsExtraDataObject.UserDomainObject userDomainObject = iterator.next();
                nativeObjIds.add(userDomainObject.getObjId());
                nativeDomainObjectsUsedInUserDomain.put(userDomainObject.getObjId(), userDomainObject);
                // run the query for each full batch of ids and for the last partial batch.
                boolean runQueryInRemoteMachine = nativeObjIds.size() == maxObjects || !iterator.hasNext();
                // Example: 1,203 objects trigger queries after 500, 1,000 and the last 203 ids,
                // three in all. Exactly 1,000 objects give two queries, because both conditions
                // hold at the 1,000th object. An empty list runs no query and returns an empty
                // map.
                if(runQueryInRemoteMachine){
                    Query usedObjectsQuery = getObjectStoreSession().createNativeQuery(
                            String.format(sqlQueryToCheckUsedObjids, StringUtils.join(nativeObjIds, STRINGS[1])));
                    // Each returned value is treated as a CPUUID and looked up in the objid map.
                    List<CPUUID> usedIds = usedObjectsQuery.getResultList();
                    TdLog.info(logger ,STRINGS[2], usedIds.size());
                    for (CPUUID objId : usedIds) {
                        UserDomainObjectsExtraDataObject.UserDomainObject usedDomainObject =
                                nativeDomainObjectsUsedInUserDomain.get(objId);
                        // A class entry is created the first time one of its ids comes back from a
                        // query.
                        if(!nativeObjectsUsedInUserDomain.containsKey(usedDomainObject.getObjClass())){
                            nativeObjectsUsedInUserDomain.put(usedDomainObject.getObjClass(), new HashMap<CPUUID, UserDomainObjectsExtraDataObject.UserDomainObject>());
                        }
                        nativeObjectsUsedInUserDomain.get(usedDomainObject.getObjClass()).put(usedDomainObject.getObjId(), usedDomainObject);
                    }
                    // Resets the batch so the next query holds only new ids.
                    nativeObjIds.clear();
                }
            }
            // Only ids returned by a query appear, so classes with no returned ids have no entry.
            return nativeObjectsUsedInUserDomain;
        }
        else {
            TdLog.error(logger, STRINGS[3]);
            return null;
        }
    }
    /**
     * Get object store session.
     * @return ObjectStoreUpgradeInterface
     */
    private ObjectStoreUpgradeInterface getObjectStoreSession(){
        // Fetched on first use and cached, so later calls reuse the same session.
        if(this.objectStoreSession == null){
            this.objectStoreSession =
                    Utils.unwrapBean(ObjectStoreUpgradeInterface.class,STRINGS[11]);
        }
        return this.objectStoreSession;
    }

    public void setDomainBackupMetaData(DomainBackupMetaData domainBackupMetaData){
        // Kept until finishMigrateDomainOperation sets it back to null.
        this.domainBackupMetaData = domainBackupMetaData;
    }
    public DomainBackupMetaData getDomainBackupMetaData(){
        return this.domainBackupMetaData;
    }

    public void setDomainMigrateSvcEx(DomainMigrateSvcEx domainMigrateSvcEx) {
        this.domainMigrateSvcEx = domainMigrateSvcEx;
    }

    @Override
    public boolean isDuringExportDomainTask() {
        return duringExportDomainTask;
    }

    public void setDuringExportDomainTask(boolean duringExportDomainTask) {
        this.duringExportDomainTask = duringExportDomainTask;
    }
    @Override
    public CPUUID getLocalExportedDomain(){
        return localExportedDomain;
    }
    public void setLocalExportedDomain(CPUUID localExportedDomain){
        this.localExportedDomain = localExportedDomain;
    }

    @Override
    public boolean isCloneDomain() {
        return cloneDomain;
    }

    public void setCloneDomain(boolean cloneDomain) {
        this.cloneDomain = cloneDomain;
    }

    /**
     * Declared here among the accessors; it starts false, like cloneDomain.
     */
    private boolean importOnExportMachine = false;

    @Override
    public boolean isImportOnExportMachine() {
        return importOnExportMachine;
    }

    public void setImportOnExportMachine(boolean import_on_export_machine) {
        importOnExportMachine = import_on_export_machine;
    }

    private static char[] prepareChars(String s) {
        // Only a one-character input gets an extra XOR with 0x1b on its single char. Empty and
        // longer inputs pass through unchanged, so a single char is XORed twice once decodeChars
        // runs.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x1b;
        }
        return chars;
    }

    private static String decodeChars(char[] chars) {
        // Works on the given array in place and never resizes it.
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            int key;
            // The key depends on position modulo 5, so the five keys repeat; for example index 7
            // uses the same key as index 2. Because XOR undoes itself, applying the same keys
            // again gives back the input.
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[i] = (char) (c ^ key);
        }
        // Builds a new String from the changed array and returns its interned instance, so equal
        // constants share one object.
        return new String(chars).intern();
    }
}
