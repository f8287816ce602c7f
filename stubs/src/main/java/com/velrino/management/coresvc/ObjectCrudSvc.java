/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.diff.DiffHandlerFilter;
import com.velrino.management.coresvc.diff.DiffInputData;
import com.velrino.management.coresvc.diff.DiffRequest;
import com.velrino.management.coresvc.diff.DiffResult;
import com.velrino.management.coresvc.diff.PartialAuditLogData;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.coresvc.ngm_api.ObjectRequestMode;
import com.velrino.management.coresvc.ngm_api.UpdateObjectRequest;
import com.velrino.management.diff.CrudDiffHandler;
import com.velrino.management.diff.CrudDiffResultPart;
import com.velrino.management.diff.DleObjectDiffHandler;
import com.velrino.management.dlecommon.annotation.validation.ngm_api.ValidationSeverity;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.object_store.ObjectStoreSessionImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;

/** Creates, reads, updates and deletes the objects of the store; every change goes to the store's change log. */
public class ObjectCrudSvc {

    /** How much of an object to read. */
    public enum ObjectInfo {
        BASIC_ONLY,
        WITH_SENSITIVE_FIELDS
    }

    /** When an update trigger runs. */
    public enum UpdatePhase {
        BEFORE_END
    }

    /** Whether an update trigger runs during an upgrade. */
    public enum UpgradeBehavior {
        DO_NOT_RUN
    }

    private ObjectStoreSessionImpl objectStoreSession;
    private final ThreadLocal<Set<CPUUID>> upgradeModeDomains = ThreadLocal.withInitial(HashSet::new);

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    // ---- read ----

    public <T extends DleObject> T getObject(CPUUID id, ObjectInfo info) throws ObjectNotFoundException {
        DleObject o = objectStoreSession.find(id);
        if (o == null) {
            throw new ObjectNotFoundException("no object with id " + id);
        }
        return (T) o;
    }

    public <T extends DleObject> T getObject(Class<T> type, CPUUID id, ObjectInfo info) throws ObjectNotFoundException {
        DleObject o = getObject(id, info);
        if (!type.isInstance(o)) {
            throw new ObjectNotFoundException("object " + id + " is not a " + type.getName());
        }
        return type.cast(o);
    }

    /** An object with a fixed, well-known id. */
    public <T extends DleObject> T getFixedObject(CPUUID id, ObjectInfo info) throws ObjectNotFoundException {
        return getObject(id, info);
    }

    public <T extends DleObject> T getOverviewObject(CPUUID id, ObjectInfo info, ObjectRequestMode mode)
            throws ObjectNotFoundException {
        return getObject(id, info);
    }

    /** The objects of the ids; with {@code validate} a missing id fails, without it the id is left out. */
    public <T extends DleObject> List<T> getObjects(List<CPUUID> ids, boolean validate, ObjectInfo info)
            throws ObjectNotFoundException {
        List<T> result = new ArrayList<>();
        for (CPUUID id : ids) {
            DleObject o = objectStoreSession.find(id);
            if (o != null) {
                result.add((T) o);
            } else if (validate) {
                throw new ObjectNotFoundException("no object with id " + id);
            }
        }
        return result;
    }

    public <T> List<T> getObjectsByClassAndIds(Class<T> type, Collection<CPUUID> ids, boolean cloneNeeded) {
        return objectStoreSession.getObjectsByClassAndIds(type, ids, cloneNeeded);
    }

    /** The object of the current domain whose name is the alias. */
    public <T extends DleObject> T getObjectByAlias(String alias) throws ObjectNotFoundException {
        for (DleObject o : objectStoreSession.visibleOfClass(DleObject.class)) {
            if (alias != null && alias.equals(o.getName())) {
                return (T) o;
            }
        }
        throw new ObjectNotFoundException("no object named " + alias);
    }

    public DleObject cloneObject(CPUUID id) throws ObjectNotFoundException {
        return cloneObject((DleObject) getObject(id, ObjectInfo.BASIC_ONLY));
    }

    public DleObject cloneObject(DleObject dleObject) {
        return ObjectStoreSessionImpl.copyOf(dleObject);
    }

    // ---- create ----

    /** A new object of the class named, with a fresh id, in the current domain (stored by {@link #update}). */
    public <T extends DleObject> T create(String className) {
        try {
            return (T) createInstance((Class<T>) Class.forName(className), null, false);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("unknown object class " + className, e);
        }
    }

    /**
     * A new object of the class with a fresh id, in the current domain and the given folder (when given and the
     * class has a folder). The stand-in has no per-class defaults to fill, so {@code fillDefaults} changes nothing.
     */
    public <T extends DleObject> T createInstance(Class<T> type, CPUUID folder, boolean fillDefaults) {
        T o;
        try {
            o = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + type.getName(), e);
        }
        o.setObjId(CPUUID.randomCPUUID());
        o.setDomainId(objectStoreSession.getCurrentDomain());
        if (folder != null && PropertyUtils.isWriteable(o, "folder")) {
            try {
                PropertyUtils.setProperty(o, "folder", folder);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot set the folder of " + type.getName(), e);
            }
        }
        return o;
    }

    // ---- update, delete ----

    public void update(DleObject object)
            throws ObjectNotFoundException, ValidationException, EntityLockException, ActionCannotBeExecutedException {
        if (object.getDomainId() == null) {
            object.setDomainId(objectStoreSession.getCurrentDomain());
        }
        boolean isNew = object.getObjId() == null || objectStoreSession.find(object.getObjId()) == null;
        objectStoreSession.add(object);
        objectStoreSession.recordChange(object.getObjId(),
                isNew ? ObjectStoreSessionImpl.Change.CREATED : ObjectStoreSessionImpl.Change.UPDATED);
    }

    /** Stores the object and hands it back. */
    public <T extends DleObject> T updateWithReturn(T object)
            throws ObjectNotFoundException, ValidationException, EntityLockException, ActionCannotBeExecutedException {
        update(object);
        return object;
    }

    public void update(List<? extends DleObject> objects)
            throws ObjectNotFoundException, ValidationException, EntityLockException, ActionCannotBeExecutedException {
        for (DleObject o : objects) {
            update(o);
        }
    }

    /** Applies the request's instructions to the stored object and stores it. */
    public void update(UpdateObjectRequest request, ValidationSeverity severity, Object validationContext)
            throws ObjectNotFoundException, ValidationException, EntityLockException, ActionCannotBeExecutedException {
        DleObject o = getObject(request.getObjectId(), ObjectInfo.BASIC_ONLY);
        for (UpdateObjectRequest.Instruction instruction : request.getInstructions()) {
            instruction.applyTo(o);
        }
        update(o);
    }

    public void delete(CPUUID id) throws ObjectNotFoundException, ValidationException, EntityLockException,
            ActionCannotBeExecutedException, ObjectDeletionException {
        delete((DleObject) getObject(id, ObjectInfo.BASIC_ONLY));
    }

    public <T extends DleObject> void delete(Class<T> type, CPUUID id) throws ObjectNotFoundException, ValidationException,
            EntityLockException, ActionCannotBeExecutedException, ObjectDeletionException {
        delete(getObject(type, id, ObjectInfo.BASIC_ONLY));
    }

    public void delete(DleObject object) throws ObjectNotFoundException, ValidationException, EntityLockException,
            ActionCannotBeExecutedException, ObjectDeletionException {
        if (!objectStoreSession.remove(object)) {
            throw new ObjectNotFoundException("no object with id " + object.getObjId() + " in domain " + object.getDomainId());
        }
        objectStoreSession.recordChange(object.getObjId(), ObjectStoreSessionImpl.Change.DELETED);
    }

    // ---- upgrade mode: update triggers marked DO_NOT_RUN wait while a domain is upgraded ----

    /** Puts the domain in upgrade mode for the current thread. */
    public void startUpgradeModeForThread(CPUUID domainId) {
        upgradeModeDomains.get().add(domainId);
    }

    public void stopUpgradeModeForThread(CPUUID domainId) {
        upgradeModeDomains.get().remove(domainId);
    }

    /**
     * Runs the update triggers held back during the upgrade of the domain. The stand-in server has no trigger
     * handler beans (the handler classes the objects name are not part of it), so none are held back.
     */
    public void runUpgradeBatchTriggers(CPUUID domainId) throws ActionCannotBeExecutedException, ObjectNotFoundException,
            EntityLockException, ValidationException, ObjectDeletionException {
    }

    // ---- diff ----

    public DiffRequest.DiffHandlerPair createAuditLogUpgradeDiffHandlerPairByType(Object handler) {
        return new DiffRequest.DiffHandlerPair(handler);
    }

    /**
     * The changes between two work sessions, read from the store's change log: each crud handler gets the
     * change records (after its filters) as a {@link CrudDiffResultPart}; a DLE-object handler gets the
     * changed objects as they are now. Other handlers get no part.
     */
    public DiffResult diff(DiffRequest request) {
        DiffResult result = new DiffResult();
        for (DiffRequest.DiffHandlerPair pair : request.getDiffHandlerPairs()) {
            DiffInputData data = new PartialAuditLogData(
                    objectStoreSession.changesBetween(request.getFromSessionId(), request.getToSessionId()));
            if (pair.getHandler() instanceof CrudDiffHandler) {
                for (DiffHandlerFilter filter : ((CrudDiffHandler) pair.getHandler()).getDiffHandlerFilters()) {
                    data = filter.filterDiffInputData(data);
                }
                result.getParts().put(CrudDiffResultPart.class, new CrudDiffResultPart(data));
            } else if (pair.getHandler() instanceof DleObjectDiffHandler) {
                CrudDiffResultPart changes = new CrudDiffResultPart(data);
                List<DleObject> changed = new ArrayList<>();
                for (CPUUID id : changes.getChangedObjectsIds()) {
                    if (objectStoreSession.find(id) != null) {
                        changed.add(objectStoreSession.find(id));
                    }
                }
                result.getParts().put(DleObjectDiffHandler.class, changed);
            }
        }
        return result;
    }
}
