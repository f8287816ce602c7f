/*
 * Post-upgrade rule that, for each active domain, finds the object classes recorded as partially
 * upgraded and keeps only those assignable to CpmiObjectCkpInt, CpmiSofawareGateway or
 * CpmiClusterMemberInt. It rebuilds each record's stored JSON into a typed object through the
 * Jackson mapper. Before rebuilding, ids already replaced inside the domain are mirrored into the
 * system domain's replacement map, so references inside the rebuilt objects can be rewritten. The
 * partially upgraded records are then deleted, and the rebuilt objects are written through the
 * inherited objectCrudSvc in three passes: ordinary objects and gateway clusters stripped of their
 * members, then cluster members in batches, then the member links re-inserted into each cluster.
 * The object store session and the id replacement service are injected through setters and must be
 * set before applyAction runs.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.CpprodUtilsSvc;
import com.velrino.management.coresvc.ObjectDeletionException;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.coresvc.ngm_api.UpdateObjectRequest;
import com.velrino.management.dle.queries.CpuuidQueryParam;
import com.velrino.management.dle.queries.StringQueryParam;
import com.velrino.management.dlecommon.CmaUtils;
import com.velrino.management.dlecommon.annotation.validation.ngm_api.ValidationSeverity;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.ReplaceObjIdManagerSvc;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.ngmImport.UpgradeSystemPostDomainRule;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.PartiallyUpgradedObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.CpmiClusterMemberInt;
import com.velrino.objects.classes.CpmiGatewayClusterInt;
import com.velrino.objects.classes.CpmiObjectCkpInt;
import com.velrino.objects.classes.dummy.CpmiSofawareGateway;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunPost(phase = RunPost.RunPostPhase.POST_UPGRADE)
@RunAfter(types={
        ThreatPolicyTemplatePostUpgradeRule.class,
        TrustedGuiClientsPostUpgradeRule.class,
        AdministratorsPostUpgradeRule.class,
        AccessPolicyTemplatesPostUpgradeRule.class,
        GlobalDomainAssignmentObjectPostUpgradeRule.class})
public class CpmiObjectsForSystemDomainPostUpgradeRule extends UpgradeSystemPostDomainRule {
    private static final CPLogger logger = new CPLogger(AdministratorsPostUpgradeRule.class);
    // Session used for every named query in the rule; fixCpmiObjectCkpForDomain queries it first
    // for each domain.
    private ObjectStoreSession objectStoreSession;
    private CpprodUtilsSvc cpprodUtilsSvc;
    // Holds the per-domain id replacement map; it is read to detect CMA ids that were replaced and
    // written to register the matching system-domain ids.
    private ReplaceObjIdManagerSvc replaceObjIdManagerSvc;

    public void setObjectStoreSession(ObjectStoreSession session){
        this.objectStoreSession = session;
    }

    public void setCpprodUtilsSvc(CpprodUtilsSvc utilsSvc){
        this.cpprodUtilsSvc = utilsSvc;
    }

    @Override
    public UpgradeRuleAction applyAction(UpgradeEnvironment environment) {
        // Only the key set of the active-domain map is used; the values are ignored.
        Map<CPUUID, ?> activeDomains = environment.getActiveDomains();
        Set<CPUUID> domainIds = activeDomains.keySet();

        if (domainIds == null || domainIds.isEmpty()) {
            return UpgradeRuleAction.UPGRADE;
        }

        if (domainIds.isEmpty()) {
            return UpgradeRuleAction.UPGRADE;
        }

        // Domains are handled one at a time in key-set order; a CpmGeneralException from any
        // domain ends the loop and propagates out of applyAction.
        for (CPUUID domainId : domainIds) {
            TdLog.info(STRINGS[35],domainId);
            fixCpmiObjectCkpForDomain(domainId);
        }

        // The rule reports UPGRADE whether or not any domain had objects to fix.
        return UpgradeRuleAction.UPGRADE;
    }


    /**
     * Fixing all the CPMIObjectClass and subclasses for domain
     * @param domainId - the domain cpuuid of the current working domain
     */
    public void fixCpmiObjectCkpForDomain(CPUUID domainId){

        // A null or empty list of class names ends this domain's work before anything is read,
        // deleted or written.
        List<String> classNamesList = objectStoreSession.findFieldsResultsWithOneParamNamedQuery(STRINGS[10],
                STRINGS[12],
                domainId);

        // Maps each gateway cluster id to its original member ids; filled while rebuilding and
        // consumed last by updateGatewayClusters.
        Map<CPUUID, List<CPUUID>> gatewayClusterMap = new HashMap<>();
        // Rebuilt cluster members are kept out of the single bulk update and saved separately in
        // batches.
        Set<DleObject> clusterMembersSet = new HashSet<>();
        List<Class> clazzList = new ArrayList<>();

        if (classNamesList == null || classNamesList.isEmpty()){
            TdLog.info(STRINGS[21]);
            return;
        }

        // Becomes true as soon as any id in any class needs replacing. Because it is computed
        // before the rebuild loop starts, it then applies to the rebuild of every class in the
        // domain.
        boolean replaceIdsExist = false;
        Class clazz;
        for (String className : classNamesList) {
            try{
                clazz = Class.forName(className);
                // Only classes assignable to one of these three types are fixed; any other class
                // is logged and skipped.
                if(!CpmiObjectCkpInt.class.isAssignableFrom(clazz)
                        && !CpmiSofawareGateway.class.isAssignableFrom(clazz)
                        && !CpmiClusterMemberInt.class.isAssignableFrom(clazz)){
                    TdLog.info(STRINGS[23], className);
                    continue;
                }
            }catch(ClassNotFoundException e){
                // A class name that cannot be loaded aborts the whole rule, not just this class.
                TdLog.error(STRINGS[26], className, e);
                throw new CpmGeneralException(STRINGS[16],null,STRINGS[19] + className);
            }

            clazzList.add(clazz);

            List<CPUUID> uidFieldValuesList;
            // Ids of this class's objects in the domain; they are used here only to propagate id
            // replacements.
            uidFieldValuesList = objectStoreSession.findFieldsResultsWithParamsArrayNamedQuery(STRINGS[15],
                    new CpuuidQueryParam(STRINGS[11], domainId),
                    new StringQueryParam(STRINGS[27], clazz.getCanonicalName()));
            if(uidFieldValuesList != null && !uidFieldValuesList.isEmpty()){
                for(CPUUID uid: uidFieldValuesList){
                    // Each system id is converted to CMA form to look it up in the domain's
                    // replacement map. If it was replaced, the new CMA id is converted back to
                    // system form and registered under SYSTEM_DOMAIN, so the old system id maps to
                    // the new one.
                    CPUUID cmaUidToReplace = CmaUtils.calcCmaObjIdFromSystemaObjId(uid);
                    if(replaceObjIdManagerSvc.isObjIdReplaced(domainId, cmaUidToReplace)){
                        CPUUID newCmaUid = replaceObjIdManagerSvc.getReplacedObjId(domainId, cmaUidToReplace);
                        CPUUID newSystemUid = CmaUtils.calcSystemObjIdFromCmaObjId(newCmaUid);
                        replaceObjIdManagerSvc.addObjIdToReplace(ObjectsConstants.Domains.SYSTEM_DOMAIN, uid, newSystemUid);
                        replaceIdsExist = true;
                    }
                }
            }
        }

        List<DleObject> clonedObjectsList = new ArrayList<>();

        //bring partially upgraded cpmi objects for domain
        for(Class clazzToFix:clazzList) {
            // Offset paging: each query asks for BATCH_SIZE rows starting at resultIdx. With 1200
            // records the pages hold 500, 500 and 200, and the short last page ends the loop. With
            // exactly 1000, a third query returns nothing and ends it.
            int resultIdx = 0;
            int queryStep = BATCH_SIZE;
            // Collects the id of every record read for this class, including those whose rebuild
            // gave null, so all of them are deleted below.
            List<CPUUID> uidsList = new ArrayList<>();

            List<PartiallyUpgradedObject> partiallyUpgradedObjectsList;
            int uidsListSize = BATCH_SIZE;
            do {
                partiallyUpgradedObjectsList = objectStoreSession.findResultsWithParamsArrayNamedQuery(
                        PartiallyUpgradedObject.class,
                        STRINGS[20],
                        resultIdx,
                        queryStep,
                        new CpuuidQueryParam(STRINGS[24], domainId),
                        new StringQueryParam(STRINGS[17], clazzToFix.getCanonicalName()));
                // Only ordinary objects and member-stripped gateway clusters are returned here;
                // cluster members and cluster member lists go into the shared set and map.
                clonedObjectsList.addAll(FixPartiallyObjectsForDomain(partiallyUpgradedObjectsList, clazzToFix,
                        uidsList, clusterMembersSet, gatewayClusterMap, replaceIdsExist));

                resultIdx += queryStep;
                // Termination depends on the size of the page just read; the offset always
                // advances by the full step.
                uidsListSize = partiallyUpgradedObjectsList.size();

            } while (uidsListSize == BATCH_SIZE);

            //delete all the objects
            if (uidsList != null && !uidsList.isEmpty()) {
                // Deletion waits until every page of this class has been read, so no rows are
                // removed while the offset paging above is still reading them.
                for (CPUUID uid : uidsList) {
                    try {
                        // Any delete failure stops the rule with a CpmGeneralException that names
                        // the failing id.
                        objectCrudSvc.delete(uid);
                        TdLog.info(STRINGS[25],uid);
                    } catch (ObjectNotFoundException | ValidationException |
                            ActionCannotBeExecutedException | EntityLockException |
                            ObjectDeletionException e) {
                        TdLog.error(STRINGS[13],uid,e);
                        throw new CpmGeneralException(STRINGS[8],
                                null,
                                STRINGS[18] + uid);
                    }
                }
            }
        }


        try {

            // All rebuilt non-member objects of the domain, across every class, are written in one
            // update call after the deletions.
            objectCrudSvc.update(clonedObjectsList);
            TdLog.info(STRINGS[28],clonedObjectsList.size());
        } catch (ObjectNotFoundException | ValidationException |
                ActionCannotBeExecutedException | EntityLockException e) {
            TdLog.error(STRINGS[22], e);
            e.printStackTrace();
            throw new CpmGeneralException(STRINGS[9], null, STRINGS[14] + e.getMessage());
        }

        // Cluster members are saved after the gateway clusters, which at that point hold empty
        // member lists. The links are restored last by updateGatewayClusters.
        updateClusterMembers(clusterMembersSet);

        //need to update the cluster members again to have the link between the objects
        updateGatewayClusters(gatewayClusterMap);
    }

    //rebuild partially upgraded objects for domain
    private List<DleObject> FixPartiallyObjectsForDomain(List<PartiallyUpgradedObject> partiallyUpgradedObjectsList,
                                                         Class clazz, List<CPUUID> uidsList,
                                                         Set<DleObject> clusterMembersSet,
                                                         Map<CPUUID, List<CPUUID>> gatewayClusterMembers,
                                                         boolean replaceIdsExist) {
        List<DleObject> upgradedObjectsList;

        // Rebuilds one page of records and sorts each result by class. Cluster members go into
        // clusterMembersSet. Gateway clusters have their member list moved into
        // gatewayClusterMembers and replaced by an empty list before being returned. Everything
        // else is returned as is. Null or empty input returns an empty list without touching
        // uidsList.
        upgradedObjectsList = new ArrayList<>();
        if (partiallyUpgradedObjectsList == null || partiallyUpgradedObjectsList.isEmpty()) {
            return upgradedObjectsList;
        }
        TdLog.info(STRINGS[29], partiallyUpgradedObjectsList.size(), clazz);

        for (PartiallyUpgradedObject pobj : partiallyUpgradedObjectsList) {
            DleObject dleObject = FixPartiallyObjectForDomain(pobj, clazz, replaceIdsExist);

            if(dleObject != null) {
                // The branch is chosen by the queried class, not by the runtime type of the
                // rebuilt object.
                if (CpmiClusterMemberInt.class.isAssignableFrom(clazz)) {
                    clusterMembersSet.add(dleObject);
                } else if (CpmiGatewayClusterInt.class.isAssignableFrom(clazz)) {
                    CPUUID gwClusterID = dleObject.getObjId();
                    CpmiGatewayClusterInt gwCluster = (CpmiGatewayClusterInt) dleObject;
                    List<CPUUID> clusterMemberIds = gwCluster.getClusterMembers();
                    gatewayClusterMembers.put(gwClusterID, clusterMemberIds);
                    gwCluster.setClusterMembers(new ArrayList<CPUUID>());
                    upgradedObjectsList.add((DleObject) gwCluster);
                } else {
                    upgradedObjectsList.add(dleObject);
                }
            }
            // Added even when the rebuild returned null, so records with no serialized form are
            // still deleted.
            uidsList.add(pobj.getObjId());
        }

        TdLog.info(STRINGS[30],upgradedObjectsList.size(),clazz);

        return upgradedObjectsList;
    }

    // de-serialize partially upgraded object to CPMIObjectClass and subclasses
    private DleObject FixPartiallyObjectForDomain(PartiallyUpgradedObject pobj, Class clazz, boolean replaceIdsExist) {

        // Returns null when the serialized form is null or empty; otherwise it deserializes the
        // JSON as the given class.
        CPUUID objId = pobj.getObjId();

        DleObject upgradedObj = null;
        String pobjSerializedObject = pobj.getSerializedObject();
        if (pobjSerializedObject != null && !pobjSerializedObject.isEmpty()) {
            try {
                upgradedObj = (DleObject) JacksonContext.getObjectMapper().readValue(pobjSerializedObject, clazz);
                // When replacements exist, the object is turned into a JSON tree, its ids are
                // rewritten through the SYSTEM_DOMAIN map, and it is deserialized again from the
                // rewritten tree.
                if(replaceIdsExist){
                    TdLog.info(STRINGS[32],upgradedObj.getObjId());
                    JsonObject fixObject = new JsonObject(JacksonContext.getObjectMapper().valueToTree(upgradedObj));
                    replaceObjIdManagerSvc.replaceObjIdsInObject(ObjectsConstants.Domains.SYSTEM_DOMAIN, fixObject);
                    upgradedObj = (DleObject) fixObject.deserialize(JacksonContext.getObjectMapper());
                }
            } catch (IOException e) {
                // A parse failure stops the rule with the object's id in the exception message.
                TdLog.error(STRINGS[31],objId,e);
                throw new CpmGeneralException(STRINGS[34],
                        null,
                        STRINGS[33] + objId);
            }
        }

        return upgradedObj;

    }

    /**
     * updating the gateway clusters with their cluster members
     * @param gatewayClusterMembers - a map with gateway cluster id and gateway cluster members id
     */
    private void updateGatewayClusters(Map<CPUUID, List<CPUUID>> gatewayClusterMembers) {

        // Each gateway cluster gets its own update request. Every saved member id becomes an
        // insert instruction on the same field, applied with ERROR validation severity. The first
        // failure stops the loop with a CpmGeneralException that carries the original message.
        for(CPUUID gwId: gatewayClusterMembers.keySet()){

            try {
                UpdateObjectRequest updateObjectRequest = new UpdateObjectRequest();
                updateObjectRequest.setObjectId(gwId);
                List<UpdateObjectRequest.InsertFieldValueInstruction> updateRequestInstructions = new ArrayList<>();
                List<CPUUID> clusterMembers = gatewayClusterMembers.get(gwId);

                for(CPUUID clusterMemberId: clusterMembers) {
                    updateRequestInstructions.add(new UpdateObjectRequest.InsertFieldValueInstruction(STRINGS[3], clusterMemberId));
                }

                updateObjectRequest.setInstructions(updateRequestInstructions);

                ValidationSeverity validationSeverity = ValidationSeverity.ERROR;
                objectCrudSvc.update(updateObjectRequest, validationSeverity, null);

            } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
                TdLog.error(STRINGS[1], e);
                throw new CpmGeneralException(STRINGS[2], null, e.getMessage());
            }
        }
    }

    /**
     * updating the cluster members in DB after the object update
     * @param clusterMembersSet - cluster members set to update
     */
    private void updateClusterMembers(Set<DleObject> clusterMembersSet){

        // An empty set returns without logging or writing anything.
        if(clusterMembersSet.size() == 0){
            return;
        }

        TdLog.info(STRINGS[0],clusterMembersSet.size());
        updateObjects(clusterMembersSet);
    }

    private void updateObjects(Set<DleObject> clusterMembersSet) {
        // Writes the set in chunks of BATCH_SIZE, with i counting the items in the current chunk
        // and resetting at 500. With 1200 members the calls carry 500, 500 and 200; with exactly
        // 1000 the remainder list is empty and the final call is skipped.
        int i = 0;
        List<DleObject> updateBatchList = new ArrayList<>(BATCH_SIZE);
        try{
            for(DleObject clusterMember:clusterMembersSet){
                updateBatchList.add(clusterMember);
                i++;
                if(i == BATCH_SIZE) {
                    i = 0;
                    objectCrudSvc.update(updateBatchList);
                    TdLog.info(STRINGS[5],updateBatchList.size());
                    // The same list is reused for the next chunk, so it is cleared only after
                    // update has returned.
                    updateBatchList.clear();
                }
            }

            if (updateBatchList.size() != 0) {
                objectCrudSvc.update(updateBatchList);
                TdLog.info(STRINGS[6], updateBatchList.size());
            }
        } catch (ObjectNotFoundException | EntityLockException
                | ActionCannotBeExecutedException | ValidationException e) {
            TdLog.error(STRINGS[4], e);
            throw new CpmGeneralException(STRINGS[7], null, e.getMessage());
        }
    }

    public void setReplaceObjIdManagerSvc(ReplaceObjIdManagerSvc replaceSvc){
        this.replaceObjIdManagerSvc = replaceSvc;
    }

    // masks the first char of one-char strings before the positional xor
    private static char[] prepareChars(String s) {
        // Returns the characters of s. Only for a one-character string is that character XORed
        // with 0x5a here; unscramble then XORs it again with 77, because it sits at position 0.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5a;
        }
        return chars;
    }

    // positional xor with a five-value key, result is interned
    private static String unscramble(char[] chars) {
        // Each character is XORed in place with a key chosen by its index modulo 5: 77, 4, 109,
        // 28, then 90. Index 7, for example, gives 7 % 5 = 2 and key 109. The modified array is
        // then copied into an interned String.
        for (int idx = 0; idx < chars.length; idx++) {
            int key;
            switch (idx % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[idx] = (char) (chars[idx] ^ key);
        }
        return new String(chars).intern();
    }

    // Page size for the record queries and chunk size for the cluster member updates.
    private static final int BATCH_SIZE = 500;

    // Table of message and query-name strings indexed throughout the class; each entry is built
    // through prepareChars and unscramble when the class is initialized.
    private static final String[] STRINGS = {unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")), unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")), unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")), unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")), unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")),
            unscramble(prepareChars("")), unscramble(prepareChars(""))};
}
