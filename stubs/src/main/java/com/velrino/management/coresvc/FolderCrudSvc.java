/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.object_store.ObjectStoreSessionImpl;
import com.velrino.objects.Folder;

/** Folders of the store, found by their full path. */
public class FolderCrudSvc {

    private ObjectStoreSessionImpl objectStoreSession;
    private ObjectCrudSvc objectCrudSvc;

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public CPUUID getFolderIdByPath(String path) {
        return objectStoreSession.readFolderIdByPath(path);
    }

    public void updateFolder(Folder folder)
            throws ObjectNotFoundException, ValidationException, EntityLockException, ActionCannotBeExecutedException {
        objectCrudSvc.update(folder);
    }
}
