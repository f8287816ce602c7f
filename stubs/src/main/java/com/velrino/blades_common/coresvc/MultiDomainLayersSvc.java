/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.blades_common.coresvc;

import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectDeletionException;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.object_store.ObjectStoreSessionImpl;


/** The blades' layers shared between domains: the assignment details kept in the current (local) domain. */
public class MultiDomainLayersSvc {

    private ObjectStoreSessionImpl objectStoreSession;
    private ObjectCrudSvc objectCrudSvc;

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    /**
     * The assignment details of the class in the current domain: the stored one, else a new one stored there.
     * The global assignment and layer arguments (null from the plug-ins) are not used.
     */
    public <T extends DleObject> T saveAssignmentDetailsToLocalDomain(Object globalAssignment, Object layer, Class<T> type)
            throws ObjectNotFoundException, ActionCannotBeExecutedException, ObjectDeletionException, EntityLockException,
            ValidationException {
        for (T o : objectStoreSession.visibleOfClass(type)) {
            if (objectStoreSession.getCurrentDomain() == null || objectStoreSession.getCurrentDomain().equals(o.getDomainId())) {
                return o;
            }
        }
        T created = objectCrudSvc.createInstance(type, null, true);
        objectCrudSvc.update(created);
        return created;
    }
}
