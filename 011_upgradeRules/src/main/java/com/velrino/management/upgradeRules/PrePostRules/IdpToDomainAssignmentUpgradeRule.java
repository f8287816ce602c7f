/*
 * Restores IdpToDomainAssignment objects after an upgrade from their PartiallyUpgradedObject
 * records, for the domains the upgrade environment reports as active. applyAction passes the
 * active domain IDs to fixRelevantIdpToDomainAssignmentForDomain. That method runs a named query
 * filtered by those IDs and the IdpToDomainAssignment class name, then loads each record's
 * original assignment and deserializes the stored set of candidate assignments. It copies the
 * domain and identity provider of an active, still-existing candidate onto the original. Each
 * record then drops the handled domains and is deleted once none remain, otherwise saved. The
 * services are injected through setters and must be set before applyAction runs.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.CpprodUtilsSvc;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectDeletionException;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dle.queries.CpuuidSetQueryParam;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.dle.queries.StringQueryParam;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.ReplaceObjIdManagerSvc;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.ngmImport.UpgradeSystemPostDomainRule;
import com.velrino.management.upgrade.objects.PartiallyUpgradedObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.IdpToDomainAssignment;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Post upgrade rule that restores partially upgraded IdpToDomainAssignment objects
 * for the active domains.
 */


@RunAfter(types = {ForceMirrorUpdateRule.class, CpmiObjectsForSystemDomainUpgradeRule.class})
@RunPost(phase = RunPost.RunPostPhase.POST_UPGRADE)
public class IdpToDomainAssignmentUpgradeRule extends UpgradeSystemPostDomainRule {

    private static final CPLogger logger = new CPLogger(IdpToDomainAssignmentUpgradeRule.class);

    // Used only for the named query that finds the partial records, and must be set through
    // setObjectStoreSession before the rule runs.
    private ObjectStoreSession objectStoreSession;
    private ServerConfiguration serverConfiguration;
    private CpprodUtilsSvc cpprodUtilsSvc;
    private ReplaceObjIdManagerSvc replaceObjIdManagerSvc;

    // Returns UPGRADE in every path that returns at all. A null or empty domain key set skips the
    // repair entirely, while a failure to save or delete a record escapes as CpmGeneralException
    // thrown from the helper.
    @Override
    public UpgradeRuleAction applyAction(UpgradeEnvironment upgradeEnvironment) {
        // The keys of the active domain map serve as the domain object IDs, and this raw Set is
        // passed on as a Set<CPUUID>.
        Set relevantFacilityDomainObjIDs = upgradeEnvironment.getActiveDomains().keySet();
        if (relevantFacilityDomainObjIDs == null || relevantFacilityDomainObjIDs.isEmpty()) {
            return UpgradeRuleAction.UPGRADE;
        }

        fixRelevantIdpToDomainAssignmentForDomain(relevantFacilityDomainObjIDs);
        return UpgradeRuleAction.UPGRADE;
    }

    // Each record is handled on its own. A missing original, an empty payload or an unparsable
    // payload skips only that record, and the first case also deletes it. A failure while saving
    // the results aborts the whole pass.
    private void fixRelevantIdpToDomainAssignmentForDomain(Set<CPUUID> relevantFacilityDomainObjIDs) {
        TdLog.info(stringTable[3], relevantFacilityDomainObjIDs);

        // get all the relevant partially upgraded objects
        DleQueryParamBase objectNameParam = new CpuuidSetQueryParam(stringTable[5], relevantFacilityDomainObjIDs);
        // The class name goes in as a second query parameter next to the domain ID set, so the
        // named query is narrowed by both.
        DleQueryParamBase objectTypeParam = new StringQueryParam(stringTable[13], IdpToDomainAssignment.class.getName());
        List<PartiallyUpgradedObject> partiallyUpgradedIdpToDomainAssignment = objectStoreSession.
                findResultsWithParamsArrayNamedQuery(PartiallyUpgradedObject.class,
                        true,
                        stringTable[0],
                        objectNameParam, objectTypeParam);


        // A null result is treated like an empty one: nothing is restored and the method returns
        // after logging.
        if (partiallyUpgradedIdpToDomainAssignment == null || partiallyUpgradedIdpToDomainAssignment.isEmpty()) {
            TdLog.info(stringTable[7]);
            return;
        }

        for (PartiallyUpgradedObject partiallyUpgradedObject : partiallyUpgradedIdpToDomainAssignment) {
            IdpToDomainAssignment globalIdpToDomainAssignment;
            // load the original IdpToDomainAssignment
            try {
                // This loaded original is the instance that gets changed and saved if a relevant
                // candidate is found.
                globalIdpToDomainAssignment = (IdpToDomainAssignment)
                        objectCrudSvc.getObject(partiallyUpgradedObject.getOriginalObjId(), ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
            } catch (ObjectNotFoundException e) {
                // the original object is gone, so the partially upgraded object is dropped
                TdLog.error(stringTable[10], partiallyUpgradedObject.getOriginalObjId(), e);
                // A failed delete is only logged, so the record stays in the store and the loop
                // moves on.
                try {
                    objectCrudSvc.delete(partiallyUpgradedObject);
                } catch (ObjectNotFoundException | ObjectDeletionException | ValidationException |
                         EntityLockException | ActionCannotBeExecutedException ex) {
                    TdLog.error(stringTable[4], partiallyUpgradedObject.getObjId(), ex);
                }
                continue;
            }

            // disassemble the serialized idpToDomainAssignment back into set<>
            String fullySerilizedObject = partiallyUpgradedObject.getSerializedObject();
            // A record with no payload is skipped without being updated or deleted, so its
            // relevant domains stay as they were.
            if (fullySerilizedObject == null || fullySerilizedObject.isEmpty()) {
                continue;
            }
            Set<IdpToDomainAssignment> idpToDomainAssignmentSet = null;
            try {
                // Parses the payload into a HashSet. An IOException logs the error and skips only
                // this record.
                idpToDomainAssignmentSet = JacksonContext.getObjectMapper().readValue(fullySerilizedObject, HashSet.class);
            } catch (IOException e) {
                TdLog.error(stringTable[8], partiallyUpgradedObject.getObjId(), e);
                continue;
            }

            // find the IdpToDomainAssignment whose domain assignment is one of the relevant domains
            boolean relevantIdpToDomainAssignmentFound = false;
            // Every candidate passes through the same checks. If several have active domains, the
            // last one in iteration order wins, because each overwrites the fields of the
            // original. For example, if candidates for active D1 and D2 both pass, whichever the
            // HashSet yields last is written.
            for (IdpToDomainAssignment idpToDomainAssignment : idpToDomainAssignmentSet) {
                // the domain assignment must exist
                try {
                    // The returned object is discarded; the call only proves that the domain
                    // assignment exists, and a missing one skips this candidate.
                    objectCrudSvc.getObject(idpToDomainAssignment.getDomainAssignment(), ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
                } catch (ObjectNotFoundException e) {
                    TdLog.error(stringTable[1], idpToDomainAssignment.getDomainAssignment());
                    continue;
                }

                // the identity provider, if set, must exist
                if (idpToDomainAssignment.getIdentityProvider() != null) {
                    try {
                        objectCrudSvc.getObject(idpToDomainAssignment.getIdentityProvider(), ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
                    } catch (ObjectNotFoundException e) {
                        TdLog.error(stringTable[9], idpToDomainAssignment.getDomainAssignment());
                        continue;
                    }
                }

                // Only candidates whose domain is among the active domains are applied. Others
                // still go through the existence checks but change nothing.
                if (relevantFacilityDomainObjIDs.contains(idpToDomainAssignment.getDomainAssignment())) {
                    globalIdpToDomainAssignment.setDomainAssignment(idpToDomainAssignment.getDomainAssignment());
                    globalIdpToDomainAssignment.setIdentityProvider(idpToDomainAssignment.getIdentityProvider());
                    relevantIdpToDomainAssignmentFound = true;
                }
            }

            try {
                // The original is saved only when a candidate was applied; otherwise it stays as
                // loaded.
                if (relevantIdpToDomainAssignmentFound) {
                    TdLog.info(stringTable[6], globalIdpToDomainAssignment.getObjId(), globalIdpToDomainAssignment);
                    objectCrudSvc.update(globalIdpToDomainAssignment);
                }
                // drop the handled domains; delete the object once no domain is left
                partiallyUpgradedObject.getRelevantDomains().removeAll(relevantFacilityDomainObjIDs);
                if (partiallyUpgradedObject.getRelevantDomains().isEmpty()) {
                    objectCrudSvc.delete(partiallyUpgradedObject);
                } else {
                    objectCrudSvc.update(partiallyUpgradedObject);
                }
            } catch (ObjectNotFoundException | ValidationException | EntityLockException |
                     ActionCannotBeExecutedException | ObjectDeletionException ex) {
                TdLog.error(stringTable[12], partiallyUpgradedObject.getObjId(), ex);
                // Unlike the skips above, a save or delete failure here stops all remaining
                // records from being processed.
                throw new CpmGeneralException(stringTable[2], null, stringTable[11] + partiallyUpgradedObject.getObjId());
            }
        }

    }

    public void setObjectStoreSession(ObjectStoreSession objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    // This service does every load, update and delete in this rule.
    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    public void setCpprodUtilsSvc(CpprodUtilsSvc cpprodUtilsSvc) {
        this.cpprodUtilsSvc = cpprodUtilsSvc;
    }

    public void setReplaceObjIdManagerSvc(ReplaceObjIdManagerSvc replaceObjIdManagerSvc) {
        this.replaceObjIdManagerSvc = replaceObjIdManagerSvc;
    }

    // Each entry is built at class load by stringToChars and then decodeString. The index comments
    // match the stringTable[n] lookups used for log messages and query arguments.
    private static final String[] stringTable = new String[]{
            /* 0 */decodeString(stringToChars("")),
            /* 1 */decodeString(stringToChars("")),
            /* 2 */decodeString(stringToChars("")),
            /* 3 */decodeString(stringToChars("")),
            /* 4 */decodeString(stringToChars("")),
            /* 5 */decodeString(stringToChars("")),
            /* 6 */decodeString(stringToChars("")),
            /* 7 */decodeString(stringToChars("")),
            /* 8 */decodeString(stringToChars("")),
            /* 9 */decodeString(stringToChars("")),
            /* 10 */decodeString(stringToChars("")),
            /* 11 */decodeString(stringToChars("")),
            /* 12 */decodeString(stringToChars("")),
            /* 13 */decodeString(stringToChars(""))
    };

    // Copies the characters. A single-character string is XORed with 11 here as well, so it gets
    // two XOR steps once decodeString also runs.
    private static char[] stringToChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 11;
        return chars;
    }

    // XOR-decodes the string table entries in place
    private static String decodeString(char[] s) {
        char[] chars = s;
        // The key cycles with period five: positions 0 to 3 take the values set in the switch, and
        // position 4 keeps the default 11. For example, index 7 gives 7 % 5 = 2, so that character
        // is XORed with 49.
        for (int i = 0, len = chars.length; i < len; i++) {
            char c = s[i];
            int i2 = 11;
            switch (i % 5) {
                case 0:
                    i2 = 33;
                    break;
                case 1:
                    i2 = 78;
                    break;
                case 2:
                    i2 = 49;
                    break;
                case 3:
                    i2 = 76;
                    break;
                default:
                    break;
            }
            s[i] = (char) (c ^ i2);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(s).intern();
    }

}
