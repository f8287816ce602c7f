/*
 * Rebuilds the stored partially upgraded objects of the current domain into live objects. It reads
 * the class names to handle with a named query and keeps only classes assignable to
 * CpmiObjectCkpInt, CpmiSofawareGateway or CpmiClusterMemberInt; if any of their ids were replaced
 * in this domain, it registers matching replacements for the system domain. It then pages through
 * each kept class's stored objects, deserializes them with Jackson (rewriting ids when needed),
 * deletes the stored copies and saves the results. Gateway clusters are saved with no members,
 * cluster members are saved next, and member ids are then inserted back into each cluster.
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
import com.velrino.management.coresvc.ngm_api.UpdateObjectRequest;
import com.velrino.management.dle.queries.CpuuidQueryParam;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.dle.queries.StringQueryParam;
import com.velrino.management.dlecommon.CmaUtils;
import com.velrino.management.dlecommon.annotation.validation.ngm_api.ValidationSeverity;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.RelevantDomainsForUpgradeRule;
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

/**
 * The annotations attach this rule to the post-domain phase, order it after the five listed rules
 * and limit it to LOCALDOMAIN domains.
 */
@RunPost(phase = RunPost.RunPostPhase.POST_DOMAIN)
@RunAfter(types = {ThreatPolicyTemplateUpgradeRule.class, TrustedGuiClientsUpgradeRule.class, AdministratorsUpgradeRule.class, AccessPolicyTemplatesUpgradeRule.class, GlobalDomainAssignmentObjectUpgradeRule.class})
@RelevantDomainsForUpgradeRule(releventDomainsByType = DomainType.LOCALDOMAIN)
public class CpmiObjectsForSystemDomainUpgradeRule extends UpgradeSystemPostDomainRule {

    // Set through setObjectStoreSession before applyAction runs; every named query in this rule
    // goes through this session.
    private ObjectStoreSession objectStoreSession;
    // Set through setReplaceObjIdManagerSvc. It holds the id mappings that are looked up per
    // domain and added for the system domain.
    private ReplaceObjIdManagerSvc replaceObjIdManager;
    // Used both as the page size for reading stored objects and as the chunk size for saving
    // cluster members.
    private static final int batchSize = 500;

    // Log texts and query and parameter names, referenced only by index. They are built once at
    // class load by toMaskedChars and decodeString below.
    private static final String[] encodedStrings = {
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
    };

    // Must be called before applyAction, or the first query in fixCpmiObjectCkpForDomain has no
    // session to run on.
    public void setObjectStoreSession(ObjectStoreSession objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    @Override
    public UpgradeRuleAction applyAction(UpgradeEnvironment environment) {

        CPUUID currDomain = environment.getCurrDomain();
        // Every run logs the domain and then does all the work. The rule reports UPGRADE whenever
        // fixCpmiObjectCkpForDomain returns without throwing.
        TdLog.info(encodedStrings[3], currDomain);
        fixCpmiObjectCkpForDomain(currDomain);

        return UpgradeRuleAction.UPGRADE;
    }

    @SuppressWarnings("unchecked")
    public void fixCpmiObjectCkpForDomain(CPUUID currDomain) {
        // The results are used as fully qualified class names for Class.forName. The two
        // collections declared next collect clusters whose update must wait until every other
        // object has been saved.
        List<String> classesNamesToFix = objectStoreSession.findFieldsResultsWithOneParamNamedQuery(encodedStrings[14], encodedStrings[6], currDomain);
        Map<CPUUID, List<CPUUID>> gwClustersToUpdateWithMembers = new HashMap<>();
        Set<DleObject> clustersToUpdateMembers = new HashSet<>();
        List<Class<?>> classes = new ArrayList<>();

        // With no class names there is nothing to rebuild, so the rule returns before any query,
        // delete or update.
        if (classesNamesToFix == null || classesNamesToFix.isEmpty()) {
            TdLog.info(encodedStrings[17]);
            return;
        }

        // This is one flag for the whole domain. If a single id of any kept class was replaced,
        // every object of every kept class goes through id rewriting later.
        boolean needReplaceIds = false;

        for (String className : classesNamesToFix) {
            Class<?> currentClass;
            try {
                // An unknown class name throws CpmGeneralException and aborts the whole rule. A
                // known class outside the three families is only logged and skipped, so it is
                // never read, deleted or updated.
                currentClass = Class.forName(className);
                // only these object families need to be inspected
                if (!CpmiObjectCkpInt.class.isAssignableFrom(currentClass) &&
                        !CpmiSofawareGateway.class.isAssignableFrom(currentClass) &&
                        !CpmiClusterMemberInt.class.isAssignableFrom(currentClass)) {
                    TdLog.info(encodedStrings[8], className);
                    continue;
                }
            } catch (ClassNotFoundException e) {
                TdLog.error(encodedStrings[15], className, e);
                throw new CpmGeneralException(encodedStrings[9], null, encodedStrings[18] + className);
            }
            // Only classes that pass the filter reach this list, and the second pass below walks
            // this list.
            classes.add(currentClass);

            //check if ids need to be replaced
            List<CPUUID> cmaObjectIds = objectStoreSession.findFieldsResultsWithParamsArrayNamedQuery(encodedStrings[19],
                    new DleQueryParamBase[]{new CpuuidQueryParam(encodedStrings[26], currDomain),
                            new StringQueryParam(encodedStrings[23], currentClass.getCanonicalName())});

            // For each system-side id found for this class, the matching id in the domain is
            // computed. If that id was replaced there, the new id is converted back to its system
            // form and registered as a replacement in the system domain. This keeps system-side
            // references consistent with the domain's replacements.
            if (cmaObjectIds != null && !cmaObjectIds.isEmpty()) {
                for (CPUUID cmaObjectId : cmaObjectIds) {
                    CPUUID objIdInCma = CmaUtils.calcCmaObjIdFromSystemaObjId(cmaObjectId);
                    if (replaceObjIdManager.isObjIdReplaced(currDomain, objIdInCma)) {
                        CPUUID newObjIdInCma = replaceObjIdManager.getReplacedObjId(currDomain, objIdInCma);
                        CPUUID newObjIdInSms = CmaUtils.calcSystemObjIdFromCmaObjId(newObjIdInCma);
                        replaceObjIdManager.addObjIdToReplace(ObjectsConstants.Domains.SYSTEM_DOMAIN, cmaObjectId, newObjIdInSms);
                        needReplaceIds = true;
                    }
                }
            }

        }

        //update objects from CPMI
        List<DleObject> cpmiObjectsToUpdate = new ArrayList<>();
        for (Class<?> currentClass : classes) {
            List<CPUUID> objectsToRemoveIds = new ArrayList<>();
            List<PartiallyUpgradedObject> objects;
            int offset = 0;
            int limit = batchSize;
            int length = limit;
            DleQueryParamBase[] queryParams = new DleQueryParamBase[]{new CpuuidQueryParam(encodedStrings[22], currDomain),
                    new StringQueryParam(encodedStrings[20], currentClass.getCanonicalName())};
            // Pages continue while a page comes back full. With 1200 stored objects the pages hold
            // 500, 500 and 200 and the loop stops. With exactly 1000, a third query returns 0 rows
            // and ends it.
            while (length == limit) {
                objects = objectStoreSession.findResultsWithParamsArrayNamedQuery(PartiallyUpgradedObject.class, encodedStrings[21],
                        offset, limit, queryParams);
                // Clusters and cluster members are not returned here. They are routed into the two
                // shared collections, and only other objects reach the list saved in one call
                // below.
                cpmiObjectsToUpdate.addAll(FixPartiallyObjectsForDomain(objects, currentClass, objectsToRemoveIds, clustersToUpdateMembers, gwClustersToUpdateWithMembers, needReplaceIds));
                offset += limit;
                length = objects.size();
            }
            //remove the partially upgraded objects
            if (objectsToRemoveIds != null && !objectsToRemoveIds.isEmpty()) {
                // Every id collected for the class is deleted, including objects whose serialized
                // text was empty and produced nothing to save. The first failed delete aborts the
                // rule.
                for (CPUUID id : objectsToRemoveIds) {
                    try {
                        objectCrudSvc.delete(id);
                        TdLog.info(encodedStrings[12], id);
                    } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException |
                             ObjectDeletionException e) {
                        TdLog.error(encodedStrings[13], id, e);
                        throw new CpmGeneralException(encodedStrings[7], null, encodedStrings[10] + id);
                    }
                }
            }
        }
        // One update call saves all non-member objects of all classes together. Gateway clusters
        // go in with empty member lists at this point.
        try {
            objectCrudSvc.update(cpmiObjectsToUpdate);
            TdLog.info(encodedStrings[11], cpmiObjectsToUpdate.size());
        } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
            TdLog.error(encodedStrings[16], e);
            e.printStackTrace();
            throw new CpmGeneralException(encodedStrings[24], null, encodedStrings[25] + e.getMessage());
        }

        // Order matters. Members are saved only after the objects above exist, and cluster member
        // lists are filled last, once the members are stored.
        updateClusterMembers(clustersToUpdateMembers);
        updateGatewayClusters(gwClustersToUpdateWithMembers);

    }

    // Each object's id is queued for deletion whether or not it could be rebuilt. The else-if
    // order sends a class that is both a cluster member and a gateway cluster to the member set.
    private List<DleObject> FixPartiallyObjectsForDomain(List<PartiallyUpgradedObject> objects,
                                                         Class<?> cls,
                                                         List<CPUUID> objectsToRemoveIds,
                                                         Set<DleObject> clusters,
                                                         Map<CPUUID, List<CPUUID>> gwClustersToUpdateWithMembers,
                                                         boolean replaceObjIds) {
        List<DleObject> cpmiObjectsToUpdate = new ArrayList<>();
        if (objects == null || objects.isEmpty()) {
            return cpmiObjectsToUpdate;
        }
        TdLog.info(encodedStrings[4], objects.size(), cls);

        for (PartiallyUpgradedObject object : objects) {
            DleObject dleObject = FixPartiallyObjectForDomain(object, cls, replaceObjIds);
            if (dleObject != null) {

                if (CpmiClusterMemberInt.class.isAssignableFrom(cls)) {
                    clusters.add(dleObject); // updated only after the other objects are imported
                } else if (CpmiGatewayClusterInt.class.isAssignableFrom(cls)) {
                    CpmiGatewayClusterInt cluster = (CpmiGatewayClusterInt) dleObject;
                    // The original member list is kept by cluster id before the cluster's own list
                    // is emptied. updateGatewayClusters inserts those members back later.
                    gwClustersToUpdateWithMembers.put(dleObject.getObjId(), cluster.getClusterMembers());
                    cluster.setClusterMembers(new ArrayList<CPUUID>()); // members are added back only after the other objects are imported
                    cpmiObjectsToUpdate.add((DleObject) cluster);
                } else {
                    cpmiObjectsToUpdate.add(dleObject);
                }
            }
            objectsToRemoveIds.add(object.getObjId());
        }
        TdLog.info(encodedStrings[5], cpmiObjectsToUpdate.size(), cls);
        return cpmiObjectsToUpdate;
    }

    // Returns null for a null or empty serialized form, so the caller saves nothing for it.
    // Otherwise it deserializes the text into cls.
    private DleObject FixPartiallyObjectForDomain(PartiallyUpgradedObject object, Class<?> cls, boolean replaceObjIds) {

        CPUUID objId = object.getObjId();
        String serialized = object.getSerializedObject();
        DleObject dleObject = null;

        if (serialized == null || serialized.isEmpty()) {
            return null;
        }

        try {

            dleObject = (DleObject) JacksonContext.getObjectMapper().readValue(serialized, cls);

            if (replaceObjIds) {
                // do actual ids replacement
                TdLog.info(encodedStrings[28], dleObject.getObjId());
                // The ids are rewritten on a JSON tree copy using the system-domain mappings
                // registered earlier. The tree is then deserialized back into a fresh object.
                JsonObject obj = new JsonObject(JacksonContext.getObjectMapper().valueToTree(dleObject));
                replaceObjIdManager.replaceObjIdsInObject(ObjectsConstants.Domains.SYSTEM_DOMAIN, obj);
                dleObject = (DleObject) obj.deserialize(JacksonContext.getObjectMapper());
            }
        } catch (IOException e) {
            TdLog.error(encodedStrings[27], objId, e);
            throw new CpmGeneralException(encodedStrings[30], null, encodedStrings[29] + objId);
        }

        return dleObject;
    }


    // Sends one update request per cluster, with one insert instruction per stored member id. A
    // cluster whose original list was empty gets a request with no instructions. The first failure
    // aborts the remaining clusters.
    private void updateGatewayClusters(Map<CPUUID, List<CPUUID>> gwClustersToUpdateWithMembers) {
        for (CPUUID clusterId : gwClustersToUpdateWithMembers.keySet()) {
            try {
                UpdateObjectRequest updateReq = new UpdateObjectRequest();
                updateReq.setObjectId(clusterId);
                List instructions = new ArrayList<>();
                for (CPUUID memberId : gwClustersToUpdateWithMembers.get(clusterId)) {
                    instructions.add(new UpdateObjectRequest.InsertFieldValueInstruction(encodedStrings[2], memberId));
                }
                updateReq.setInstructions(instructions);
                objectCrudSvc.update(updateReq, ValidationSeverity.ERROR, null);
            } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
                TdLog.error(encodedStrings[0], e);
                throw new CpmGeneralException(encodedStrings[1], null, e.getMessage());
            }
        }
    }

    // An empty set skips both the log and the update calls.
    private void updateClusterMembers(Set<DleObject> list) {
        if (list.size() == 0) {
            return;
        }

        TdLog.info(encodedStrings[31], list.size());
        updateObjects(list);
    }

    // Saves in chunks of batchSize, reusing one list that is cleared after each full chunk. For
    // 1200 objects this makes calls of 500 and 500, and the remaining 200 are sent after the loop.
    private void updateObjects(Set<DleObject> list) {
        int i = 0;
        List<DleObject> operationsList = new ArrayList<>(batchSize);

        try {
            for (DleObject o : list) {
                operationsList.add(o);
                if (++i == batchSize) {
                    objectCrudSvc.update(operationsList);
                    TdLog.info(encodedStrings[33], operationsList.size());
                    i = 0;
                    operationsList.clear();
                }
            }
            if (operationsList.size() != 0) {
                objectCrudSvc.update(operationsList);
                TdLog.info(encodedStrings[35], operationsList.size());
            }
        } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
            TdLog.error(encodedStrings[32], e);
            throw new CpmGeneralException(encodedStrings[34], null, e.getMessage());
        }
    }

    public void setReplaceObjIdManagerSvc(ReplaceObjIdManagerSvc replaceObjIdManagerSvc) {
        this.replaceObjIdManager = replaceObjIdManagerSvc;
    }

    // Decoding of the obfuscated string constants
    private static char[] toMaskedChars(final String str) {
        final char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x37;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            // Each char is XORed in place with a key chosen by its position modulo 5: 0x76, 0x3a,
            // 0x50, 0x07, 0x37. For example, index 7 gives 7 % 5 = 2, so the key is 0x50. Masking
            // with 0x77 leaves the values 0 to 4 unchanged, so the result is interned.
            chars[i] ^= (0x77 & i % 5) == 0 ? 0x76 : ((0x77 & i % 5) == 1 ? 0x3a : ((0x77 & i % 5) == 2 ? 0x50 : ((0x77 & i % 5) == 3 ? 0x07 : 0x37)));
        }
        return new String(chars).intern();
    }
}
