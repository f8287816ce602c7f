/*
 * Collects the partially upgraded records for Admin, AdGroup and IdpGroup objects in the active
 * non-CLM domains, and rebuilds role-to-folder assignments on each live user object from the
 * record's serialized data. An assignment is restored only when its folder's domain (the original
 * domain for a folder mirror) is among the record's relevant domains. The handled domains are then
 * removed from the record, which is deleted once none remain and saved otherwise. A failure on one
 * record is logged and the loop goes on to the next, and every return path gives UPGRADE.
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
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dle.queries.CpuuidSetQueryParam;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.dle.queries.StringQueryParam;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.ngmImport.UpgradeSystemPostDomainRule;
import com.velrino.management.upgrade.objects.PartiallyUpgradedObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.AdGroup;
import com.velrino.objects.Admin;
import com.velrino.objects.Folder;
import com.velrino.objects.FolderMirror;
import com.velrino.objects.IdpGroup;
import com.velrino.objects.RoleToFolderAssignment;
import com.velrino.objects.UserBase;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Upgrade rule that restores the role to folder assignments of partially upgraded administrators and groups
 * in the post upgrade phase.
 */
@RunPost(phase = RunPost.RunPostPhase.POST_UPGRADE)
public class AdministratorsPostUpgradeRule extends UpgradeSystemPostDomainRule {
    private static final CPLogger logger = new CPLogger(AdministratorsPostUpgradeRule.class);
    /**
     * Serves the three named queries and the folder lookups, and is injected by the setter below.
     * objectCrudSvc, used further down, is not declared here and comes from the superclass.
     */
    private ObjectStoreSession objectStoreSession;
    private CpprodUtilsSvc cpprodUtilsSvc;

    public void setObjectStoreSession(ObjectStoreSession objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public void setCpprodUtilsSvc(CpprodUtilsSvc cpprodUtilsSvc){
        this.cpprodUtilsSvc = cpprodUtilsSvc;
    }

    @Override
    public UpgradeRuleAction applyAction(UpgradeEnvironment env) {
        // Maps each domain UID to its server type. The keys are copied into a new HashSet below
        // because removing entries through keySet() directly would also remove them from the
        // environment's map.
        Map<CPUUID, DomainServer.ServerType> activeDomains = env.getActiveDomains();
        Set<CPUUID> domainsUidsToFix = new HashSet<>(activeDomains.keySet());
        if(domainsUidsToFix==null || domainsUidsToFix.isEmpty()) {
            return UpgradeRuleAction.UPGRADE;
        }

        // Drops CLM domains through an explicit Iterator, so removing during the walk does not
        // throw ConcurrentModificationException; for example {A:CLM, B:other} leaves {B}.
        for(Iterator<CPUUID> i = domainsUidsToFix.iterator() ; i.hasNext() ; ) {
            CPUUID uid = i.next();
            DomainServer.ServerType serverType = activeDomains.get(uid);
            if (DomainServer.ServerType.CLM.equals(serverType)) {
                i.remove();
            }
        }
        if (domainsUidsToFix.isEmpty()) { //if empty, there is nothing to fix
            return UpgradeRuleAction.UPGRADE;
        }

        // Find partially upgraded administrators and groups
        DleQueryParamBase[] params = new DleQueryParamBase[2];
        // A single parameter array is reused for three queries. Slot 0 always holds the remaining
        // domain UIDs, and slot 1 is overwritten with the Admin, AdGroup or IdpGroup class name
        // before each query.
        params[0] = new CpuuidSetQueryParam(lookupStrings[8], domainsUidsToFix);
        params[1] = new StringQueryParam(lookupStrings[3], Admin.class.getName());

        // The first query's list serves as the accumulator, and the other two results are appended
        // to it with addAll, so this list must be modifiable.
        List<PartiallyUpgradedObject> partiallyUpgradedObjects = objectStoreSession.findResultsWithParamsArrayNamedQuery(PartiallyUpgradedObject.class, true, lookupStrings[7], params);
        params[1] = new StringQueryParam(lookupStrings[0], AdGroup.class.getName());
        partiallyUpgradedObjects.addAll(objectStoreSession.findResultsWithParamsArrayNamedQuery(PartiallyUpgradedObject.class, lookupStrings[9], params));
        params[1] = new StringQueryParam(lookupStrings[1], IdpGroup.class.getName());
        partiallyUpgradedObjects.addAll(objectStoreSession.findResultsWithParamsArrayNamedQuery(PartiallyUpgradedObject.class, lookupStrings[6], params));

        if (partiallyUpgradedObjects == null || partiallyUpgradedObjects.isEmpty()) {
            return UpgradeRuleAction.UPGRADE;
        }

        for (PartiallyUpgradedObject partiallyUpgradedObject : partiallyUpgradedObjects) {
            UserBase userBase;
            try {
                // The record holds the UID of the real object, which is loaded with basic info
                // only; the cast expects it to be a UserBase.
                userBase = (UserBase)objectCrudSvc.getObject(partiallyUpgradedObject.getOriginalObjId(), ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
            } catch (ObjectNotFoundException e) {
                TdLog.error(logger, lookupStrings[10], new Object[]{partiallyUpgradedObject.getOriginalObjId(), e});
                // If the original is missing, the record is logged and left as it is, with no
                // domain removed and no update or delete.
                continue;
            }
            String serializedObject = partiallyUpgradedObject.getSerializedObject();
            // With no stored assignments there is nothing to restore, and the record is skipped
            // and stays stored unchanged.
            if(serializedObject==null || serializedObject.isEmpty()) {
                continue;
            }
            Set<RoleToFolderAssignment> roleToFolderAssignments;
            try {
                // The serialized text is read as a JSON set with the shared Jackson mapper; on a
                // parse failure the record is logged and kept.
                roleToFolderAssignments = JacksonContext.getObjectMapper().readValue(serializedObject, HashSet.class);
            } catch (IOException e) {
                TdLog.error(lookupStrings[4], new Object[]{partiallyUpgradedObject.getObjId(), e});
                continue;
            }
            boolean hasModifications= false;
            for (RoleToFolderAssignment rtfa : roleToFolderAssignments){
                // Only the first folder UID of each saved assignment is used to decide which
                // domain the assignment belongs to.
                CPUUID folderUid = rtfa.getFolders().iterator().next();

                Folder folder = objectStoreSession.getFolderById(folderUid);
                // A folder that no longer exists is logged, and only this assignment is skipped;
                // the others for the same user still go ahead.
                if(folder == null){
                    TdLog.error(lookupStrings[5], new Object[]{folderUid});
                    continue;
                }

                // Get the domain id of the folder
                CPUUID folderDomainId = (folder instanceof FolderMirror)?((FolderMirror) folder).getOriginalDomainId():folder.getDomainId();

                // If not added to any relevant domain, skip to next RoleToFolderAssignment
                if (!partiallyUpgradedObject.getRelevantDomains().contains(folderDomainId)){
                    continue;
                }

                // A new assignment object is created rather than the deserialized one reused. It
                // is placed in the user's own folder and copies the saved folders and permission
                // roles.
                RoleToFolderAssignment roleToFolderAssignment = (RoleToFolderAssignment)objectCrudSvc.create(RoleToFolderAssignment.class.getName());
                roleToFolderAssignment.setFolder(userBase.getFolder());
                roleToFolderAssignment.setFolders(rtfa.getFolders());
                roleToFolderAssignment.setPermissionRoles(rtfa.getPermissionRoles());
                userBase.getRoleToFolderAssignments().add(roleToFolderAssignment);
                hasModifications = true;
            }

            // update user base
            try {
                // The user object is written only if at least one assignment was added, but the
                // record's domain bookkeeping below runs in either case.
                if(hasModifications) {
                    TdLog.info(logger, lookupStrings[11], new Object[]{userBase.getName()});
                    objectCrudSvc.update(userBase);
                }

                // Removes the domains handled in this run. For example, relevant {A,B} with {A}
                // processed leaves {B}, so the record is updated and kept for a later run, while
                // relevant {A} alone becomes empty and the record is deleted.
                partiallyUpgradedObject.getRelevantDomains().removeAll(domainsUidsToFix);
                if(partiallyUpgradedObject.getRelevantDomains().isEmpty()){
                    objectCrudSvc.delete(partiallyUpgradedObject);
                }
                else{
                    objectCrudSvc.update(partiallyUpgradedObject);
                }

            } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException | ObjectDeletionException e) {
                // Any of these failures is logged against this record only, and the loop moves on
                // to the next record.
                TdLog.error(logger, lookupStrings[2], new Object[]{partiallyUpgradedObject.getObjId(), e});
            }
        }

        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Turns the literal into a char array and XORs it with the constant only when it is exactly
     * one character long; strings of any other length pass through unchanged.
     */
    private static char[] stringToChars(String str){
        final int isBuggyProtectionLength = 2;
        final char magicValS = '+';
        char[] strChars = str.toCharArray();
        if(strChars.length == 1){
            strChars[0] = (char)(strChars[0] ^ magicValS);
        }
        return strChars;
    }

    /**
     * XORs each character in place with one of five fixed values chosen by its index modulo five,
     * then interns the resulting String so that equal entries share one instance.
     */
    private static String decodeString(char[] strChars){
        final int buggyXor = 5;
        int i=0 ;
        for(final int l = strChars.length ; i < l ; i++){
            int bugyXorByte;
            switch (i % buggyXor){
                case 0: bugyXorByte = 0x0b; break;
                case 1: bugyXorByte = 0x31; break;
                case 2: bugyXorByte = 0x6f; break;
                case 3: bugyXorByte = 0x2e; break;
                default: bugyXorByte = 0x2b; break;
            }
            strChars[i] = (char)(strChars[i] ^ bugyXorByte);
        }

        return new String(strChars).intern();
    }

    /**
     * Built once when the class loads. applyAction reads its entries by index as named-query
     * names, query parameter names and log message texts.
     */
    private static final String[] lookupStrings = {
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),

    };
}
