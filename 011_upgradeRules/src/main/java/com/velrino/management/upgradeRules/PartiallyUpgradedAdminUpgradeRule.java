package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.dlecommon.ngm_api.CustomField;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.Admin;
import com.velrino.objects.Folder;
import com.velrino.objects.FolderMirror;
import com.velrino.objects.MDPermissionRole;
import com.velrino.objects.PermissionRole;
import com.velrino.objects.RoleToFolderAssignment;
import com.velrino.objects.UserBase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@RunAfter(types = {PermissionRole.class, CustomField.class})
@Infrastructure
public class PartiallyUpgradedAdminUpgradeRule implements UpgradeRule {

    private ObjectStoreSession objectStoreSession;
    private PartiallyUpgradedUtils partiallyUpgradedUtils;
    private ServerConfiguration serverConfiguration;
    private ObjectCrudSvc objectCrudSvc;
    private Map<CPUUID, CPUUID> entireSystemRoles = new HashMap<>();


    private static final String[] logMessages = {

            xorDecode(toXorCharArray("")),
            xorDecode(toXorCharArray("")),
            xorDecode(toXorCharArray("")),

    };

    public UpgradeRuleAction apply(Object obj, UpgradeEnvironment env) {
        UserBase userBase = (UserBase)obj;

        if (serverConfiguration.isSmcBackup() && obj instanceof Admin) {
            TdLog.info(logMessages[2], new Object[]{userBase.getName()});
            return UpgradeRuleAction.SKIP;
        }

        FixRoleToFolderAssignmentIfNeeded(userBase);

        Set<RoleToFolderAssignment> roleToFolderAssignments = userBase.getRoleToFolderAssignments();
        if (roleToFolderAssignments == null || roleToFolderAssignments.isEmpty()){
            return UpgradeRuleAction.UPGRADE;
        }
        Set<CPUUID> assignmentDomains = new HashSet<>();
        Set<RoleToFolderAssignment> partiallyUpgradedRoleToFolderAssignments = new HashSet<>();

        // go over all RoleToFolderAssignment instances and move out those whose folder is not an "all in system" folder
        Iterator<RoleToFolderAssignment> itr = roleToFolderAssignments.iterator();
        while (itr.hasNext()){
            RoleToFolderAssignment roleToFolderAssignment = itr.next();
            CPUUID folderInPARRole = roleToFolderAssignment.getFolders().iterator().next();

            if (folderInPARRole.equals(ObjectsConstants.Folders.ALL_IN_SYSTEM_OBJID) ||
                    folderInPARRole.equals(ObjectsConstants.Folders.ALL_GLOBALS_IN_SYSTEM_OBJID) ||
                    folderInPARRole.equals(ObjectsConstants.Folders.ALL_LOCALS_IN_SYSTEM_OBJID)) {
                continue; // we do not care about all in system
            }

            Set<CPUUID> relevantDomains = partiallyUpgradedUtils.findPartiallyUpgradedMirrorObjectRelevantDomains(folderInPARRole, FolderMirror.class);
            CPUUID folderOriginalDomain;

            if (relevantDomains != null && !relevantDomains.isEmpty()){
                folderOriginalDomain = relevantDomains.iterator().next();
            } else {

                Folder folder = objectStoreSession.readFolderById(folderInPARRole);
                boolean isFolderMirror = (Object) folder instanceof FolderMirror;

                folderOriginalDomain = isFolderMirror ? ((FolderMirror)(Object)folder).getOriginalDomainId() : folder.getDomainId();
            }

            assignmentDomains.add(folderOriginalDomain);
            // clone role to folder assignment before removing it from the user
            RoleToFolderAssignment clonedAssignment = new RoleToFolderAssignment();

            clonedAssignment.setFolders(new HashSet<>(roleToFolderAssignment.getFolders()));
            clonedAssignment.setPermissionRoles(new HashSet<>(roleToFolderAssignment.getPermissionRoles()));

            partiallyUpgradedRoleToFolderAssignments.add(clonedAssignment);
            itr.remove();
        }

        if (assignmentDomains.isEmpty()){
            return UpgradeRuleAction.UPGRADE;
        }

        partiallyUpgradedUtils.updatePartiallyUpgradedObject(userBase.getObjId(), userBase.getClass().getCanonicalName(), partiallyUpgradedRoleToFolderAssignments, assignmentDomains);

        return UpgradeRuleAction.UPGRADE;
    }

    private void FixRoleToFolderAssignmentIfNeeded(UserBase userBase)
    {
        if (!serverConfiguration.isMultiDomain()) {
            return;
        }

        if (userBase.getRoleToFolderAssignments() == null || userBase.getRoleToFolderAssignments().isEmpty())
        {
            return;
        }

        CPUUID mdRoleId = userBase.getMultiDomainRole();
        if (mdRoleId == null)
        {
            return;
        }

        try {
            CPUUID entireSystemCopy = null;
            if (entireSystemRoles.containsKey(mdRoleId)) {
                entireSystemCopy = entireSystemRoles.get(mdRoleId);
            } else {
                MDPermissionRole role = (MDPermissionRole)(Object)objectCrudSvc.getObject(mdRoleId,
                        ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
                entireSystemCopy = role.getEntireSystemRole();
                entireSystemRoles.put(mdRoleId, entireSystemCopy);
            }

            if (entireSystemCopy != null)
            {
                userBase.getRoleToFolderAssignments().clear();
                TdLog.info(logMessages[0], new Object[]{userBase.getName()});
            }
        } catch (ObjectNotFoundException e) {
            TdLog.error(logMessages[1], new Object[]{mdRoleId});
        }
    }

    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return UserBase.class;
    }

    public void setPartiallyUpgradedUtils(PartiallyUpgradedUtils partiallyUpgradedUtils) {
        this.partiallyUpgradedUtils = partiallyUpgradedUtils;
    }

    public void setObjectStoreSession(ObjectStoreSession objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    private static char[] toXorCharArray(String needEncrypted) {
        char[] result = needEncrypted.toCharArray();
        if (result.length == 1) {
            final int EMPIRIC_KEY = 1;
            result[0] ^= EMPIRIC_KEY;
        }
        return result;
    }

    private static String xorDecode(final char[] encrypedChars) {
        int enc = encrypedChars.length;
        for (int i = 0; enc > i; i++) {
            switch (i % 5) {
                case 0: encrypedChars[i] ^= 32; break;
                case 1: encrypedChars[i] ^= 40; break;
                case 2: encrypedChars[i] ^= 7; break;
                case 3: encrypedChars[i] ^= 120; break;
                default: encrypedChars[i] ^= 1;
            }
        }
        return new String(encrypedChars).intern();
    }
}
