/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.coresvc.replace_criteria.ReplaceAllInUsingCriteria;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.object_store.ObjectStoreSessionImpl;

import java.beans.PropertyDescriptor;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * The links between stored objects: replaces references to one object by references to another in the objects
 * of the store (properties holding the id, or collections of ids), and keeps which actual object each dynamic
 * object resolves to.
 */
public class LinksManagerSvc {

    private ObjectStoreSessionImpl objectStoreSession;
    private final Map<CPUUID, CPUUID> resolvedDynamicObjects = new ConcurrentHashMap<>();

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    /** Replaces, in every stored object, the references to the criteria's old id by its new id. */
    public void replaceByReplaceCriteria(ReplaceAllInUsingCriteria criteria) {
        for (DleObject o : objectStoreSession.allObjects()) {
            for (PropertyDescriptor p : PropertyUtils.getPropertyDescriptors(o)) {
                if (p.getReadMethod() != null && !"objId".equals(p.getName())) {
                    replaceIn(o, p, criteria.getOldUid(), criteria.getNewUid());
                }
            }
        }
    }

    private static void replaceIn(Object o, PropertyDescriptor p, CPUUID oldUid, CPUUID newUid) {
        try {
            Object value = p.getReadMethod().invoke(o);
            if (oldUid.equals(value) && p.getWriteMethod() != null) {
                p.getWriteMethod().invoke(o, newUid);
            } else if (value instanceof List && ((List<?>) value).contains(oldUid)) {
                List<Object> list = (List<Object>) value;
                list.set(list.indexOf(oldUid), newUid);
            } else if (value instanceof Collection && ((Collection<?>) value).contains(oldUid)) {
                ((Collection<Object>) value).remove(oldUid);
                ((Collection<Object>) value).add(newUid);
            }
        } catch (ReflectiveOperationException | UnsupportedOperationException e) {
            throw new IllegalStateException("cannot replace " + oldUid + " in " + p.getName() + " of " + o, e);
        }
    }

    public void resolveDynamicObject(CPUUID dynamicObjId, CPUUID actualObjId, boolean overrideIfExists)
            throws ValidationException, ObjectNotFoundException, ActionCannotBeExecutedException, EntityLockException {
        if (objectStoreSession.find(actualObjId) == null) {
            throw new ObjectNotFoundException("no object " + actualObjId + " to resolve " + dynamicObjId + " to");
        }
        if (overrideIfExists) {
            resolvedDynamicObjects.put(dynamicObjId, actualObjId);
        } else {
            resolvedDynamicObjects.putIfAbsent(dynamicObjId, actualObjId);
        }
    }

    /** Resolves the dynamic object for objects of the named class only (the stand-in keeps one resolution per dynamic object). */
    public void resolveDynamicObjectByIdAndClass(CPUUID dynamicObjId, String className, CPUUID actualObjId, boolean overrideIfExists)
            throws ValidationException, ObjectNotFoundException, ActionCannotBeExecutedException, EntityLockException {
        resolveDynamicObject(dynamicObjId, actualObjId, overrideIfExists);
    }

    public void unresolveDynamicObject(CPUUID dynamicObjId)
            throws ValidationException, ObjectNotFoundException, ActionCannotBeExecutedException, EntityLockException {
        if (resolvedDynamicObjects.remove(dynamicObjId) == null) {
            throw new ObjectNotFoundException("dynamic object " + dynamicObjId + " is not resolved");
        }
    }
}
