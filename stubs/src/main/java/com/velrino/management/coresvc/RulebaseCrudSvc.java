/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.object_store.ObjectStoreSessionImpl;
import com.velrino.objects.rulebase.OrderedRulebase;
import com.velrino.objects.rulebase.PlaceHolderEntity;
import com.velrino.objects.rulebase.RulebaseEntity;
import com.velrino.objects.rulebase.RulebaseResponse;
import com.velrino.objects.rulebase.RulebaseRule;
import com.velrino.objects.rulebase.RulebaseSection;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Rulebases kept in the store: an {@link OrderedRulebase}, its root section (owner the rulebase, no parent) and
 * entities that name their rulebase (owner) and section (parent); a section lists its children in order and an
 * entity's position is its place in that list. The {@code context} arguments (layer or request details of the
 * server) change nothing here.
 */
public class RulebaseCrudSvc {

    /** What happened to a rulebase or one of its entities. */
    public enum RulebaseOperation {
        CREATE,
        UPDATE
    }

    private ObjectStoreSessionImpl objectStoreSession;

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    // ---- read ----

    public OrderedRulebase getRulebaseObject(CPUUID rulebaseId) throws ObjectNotFoundException {
        DleObject o = objectStoreSession.find(rulebaseId);
        if (!(o instanceof OrderedRulebase)) {
            throw new ObjectNotFoundException("no rulebase " + rulebaseId);
        }
        return (OrderedRulebase) o;
    }

    public RulebaseEntity getRuleBaseEntity(CPUUID rulebaseId, CPUUID entityId) throws ObjectNotFoundException {
        DleObject o = objectStoreSession.find(entityId);
        if (!(o instanceof RulebaseEntity) || !Objects.equals(rulebaseId, ((RulebaseEntity) o).getOwner())) {
            throw new ObjectNotFoundException("no entity " + entityId + " in rulebase " + rulebaseId);
        }
        return (RulebaseEntity) o;
    }

    /** The rulebase and all its entities, each section before its children. */
    public RulebaseResponse getRuleBaseStructure(CPUUID rulebaseId, Object context, boolean withEntities, Object details)
            throws ObjectNotFoundException {
        RulebaseResponse response = new RulebaseResponse();
        response.setRulebase(getRulebaseObject(rulebaseId));
        RulebaseSection root = rootSection(rulebaseId);
        if (root != null) {
            addTree(root, response.getRulebaseEntities());
        }
        return response;
    }

    public RulebaseResponse getRuleBaseEntities(CPUUID rulebaseId, Object context, List<CPUUID> entityIds, boolean withChildren,
            Object details) throws ObjectNotFoundException {
        RulebaseResponse response = new RulebaseResponse();
        response.setRulebase(getRulebaseObject(rulebaseId));
        for (CPUUID id : entityIds) {
            response.getRulebaseEntities().add(getRuleBaseEntity(rulebaseId, id));
        }
        return response;
    }

    /** The fields of a rule class that hold a child rulebase. */
    public List<String> getListOfSubRulebaseFields(Class<?> ruleClass) {
        List<String> fields = new ArrayList<>();
        for (PropertyDescriptor p : PropertyUtils.getPropertyDescriptors(ruleClass)) {
            if (p.getPropertyType() != null && OrderedRulebase.class.isAssignableFrom(p.getPropertyType())) {
                fields.add(p.getName());
            }
        }
        return fields;
    }

    // ---- create, change ----

    public void createAndStoreOrderedRuleBase(OrderedRulebase rulebase, RulebaseSection rootSection)
            throws ValidationException, EntityLockException, ObjectNotFoundException, ActionCannotBeExecutedException {
        prepare(rulebase);
        objectStoreSession.add(rulebase);
        prepare(rootSection);
        rootSection.setOwner(rulebase.getObjId());
        rootSection.setParent(null);
        rootSection.setPosition(0);
        objectStoreSession.add(rootSection);
    }

    public void updateEntity(RulebaseEntity entity, Object context)
            throws ObjectNotFoundException, ValidationException, EntityLockException, ActionCannotBeExecutedException {
        getRuleBaseEntity(entity.getOwner(), entity.getObjId());
        objectStoreSession.add(entity);
    }

    public void addChildRules(CPUUID rulebaseId, Object context, CPUUID parentId, int position, List<? extends RulebaseRule> rules)
            throws EntityLockException, ObjectNotFoundException, ActionCannotBeExecutedException,
            RulebaseInvalidOperationException, ValidationException {
        int at = position;
        for (RulebaseRule rule : rules) {
            insert(rulebaseId, parentId, at++, rule);
        }
    }

    public void addChildSection(CPUUID rulebaseId, Object context, CPUUID parentId, int position, RulebaseSection section)
            throws EntityLockException, ObjectNotFoundException, ActionCannotBeExecutedException,
            RulebaseInvalidOperationException, ValidationException {
        insert(rulebaseId, parentId, position, section);
    }

    public void createPlaceHolder(CPUUID rulebaseId, Object context, CPUUID parentId, int position, PlaceHolderEntity placeHolder)
            throws EntityLockException, ObjectNotFoundException, ActionCannotBeExecutedException,
            RulebaseInvalidOperationException, ValidationException {
        insert(rulebaseId, parentId, position, placeHolder);
    }

    /**
     * Puts the section right after the entity {@code insertAfterId} in that entity's section (or, when that is the
     * root section, at {@code position} of it) and moves the entities that follow it, up to the next section, into
     * the new section.
     */
    public void addChildNotNestedSectionAndMoveRulesInside(CPUUID rulebaseId, Object context, CPUUID insertAfterId,
            int position, RulebaseSection section) throws ActionCannotBeExecutedException, ObjectNotFoundException,
            EntityLockException, ValidationException, RulebaseInvalidOperationException {
        RulebaseEntity after = getRuleBaseEntity(rulebaseId, insertAfterId);
        RulebaseSection parent;
        int at;
        if (after instanceof RulebaseSection && after.getParent() == null) {
            parent = (RulebaseSection) after;
            at = position;
        } else {
            parent = section(rulebaseId, after.getParent());
            at = parent.getChildren().indexOf(insertAfterId) + 1;
        }
        insert(rulebaseId, parent.getObjId(), at, section);
        List<CPUUID> siblings = parent.getChildren();
        while (siblings.size() > at + 1 && !(objectStoreSession.find(siblings.get(at + 1)) instanceof RulebaseSection)) {
            RulebaseEntity moved = (RulebaseEntity) objectStoreSession.find(siblings.remove(at + 1));
            moved.setParent(section.getObjId());
            section.getChildren().add(moved.getObjId());
        }
        renumber(parent);
        renumber(section);
    }

    public void setEntityEnabled(CPUUID entityId, CPUUID rulebaseId, Object context, boolean enabled)
            throws ActionCannotBeExecutedException, ObjectNotFoundException, EntityLockException, ValidationException {
        RulebaseEntity entity = getRuleBaseEntity(rulebaseId, entityId);
        setField(entity, "enabled", enabled);
    }

    /** Puts the rule in the place of the place holder (the rule keeps its own id). */
    public void resolve(CPUUID placeHolderId, RulebaseRule rule, CPUUID policyId)
            throws EntityLockException, ObjectNotFoundException, ActionCannotBeExecutedException, ValidationException {
        DleObject o = objectStoreSession.find(placeHolderId);
        if (!(o instanceof RulebaseEntity)) {
            throw new ObjectNotFoundException("no place holder " + placeHolderId);
        }
        replace((RulebaseEntity) o, rule);
    }

    /** Puts a place holder (with the rule's id) in the place of the rule. */
    public void unresolve(CPUUID ruleId, CPUUID rulebaseId) throws EntityLockException, ObjectNotFoundException,
            ActionCannotBeExecutedException, ValidationException, RulebaseInvalidOperationException, ObjectDeletionException {
        RulebaseEntity rule = getRuleBaseEntity(rulebaseId, ruleId);
        if (!(rule instanceof RulebaseRule)) {
            throw new RulebaseInvalidOperationException("entity " + ruleId + " is not a rule");
        }
        PlaceHolderEntity placeHolder = new PlaceHolderEntity();
        placeHolder.setObjId(rule.getObjId());
        placeHolder.setName(rule.getName());
        replace(rule, placeHolder);
    }

    public void moveEntities(CPUUID sourceOwnerId, List<CPUUID> entityIds, CPUUID newOwnerId, Object context, Object details,
            CPUUID nextToId, int position) throws ValidationException, ObjectNotFoundException,
            RulebaseInvalidOperationException, EntityLockException, ActionCannotBeExecutedException {
        List<RulebaseEntity> moving = new ArrayList<>();
        for (CPUUID id : entityIds) {
            RulebaseEntity entity = getRuleBaseEntity(sourceOwnerId, id);
            detach(entity);
            moving.add(entity);
        }
        RulebaseEntity nextTo = getRuleBaseEntity(newOwnerId, nextToId);
        RulebaseSection target = nextTo instanceof RulebaseSection ? (RulebaseSection) nextTo : section(newOwnerId, nextTo.getParent());
        int at = nextTo instanceof RulebaseSection ? position : target.getChildren().indexOf(nextToId) + 1;
        for (RulebaseEntity entity : moving) {
            insert(newOwnerId, target.getObjId(), at++, entity);
        }
    }

    public void attachSharedSection(CPUUID sharedSectionId, CPUUID rulebaseId, Object context, int position)
            throws RulebaseInvalidOperationException, ObjectNotFoundException, EntityLockException {
        DleObject o = objectStoreSession.find(sharedSectionId);
        if (!(o instanceof RulebaseSection)) {
            throw new ObjectNotFoundException("no shared section " + sharedSectionId);
        }
        RulebaseSection root = rootSection(rulebaseId);
        if (root == null) {
            throw new RulebaseInvalidOperationException("rulebase " + rulebaseId + " has no root section");
        }
        List<CPUUID> children = root.getChildren();
        children.add(Math.max(0, Math.min(position, children.size())), sharedSectionId);
        renumber(root);
    }

    public void detachSharedSectionFromRulebase(CPUUID rulebaseId, Object context, CPUUID sharedSectionId)
            throws ObjectNotFoundException, EntityLockException, ValidationException, ActionCannotBeExecutedException {
        RulebaseSection root = rootSection(rulebaseId);
        if (root == null || !root.getChildren().remove(sharedSectionId)) {
            throw new ObjectNotFoundException("section " + sharedSectionId + " is not attached to rulebase " + rulebaseId);
        }
        renumber(root);
    }

    /** Sets the rule's field that holds a child rulebase. */
    public void attachChildRulebase(String fieldName, CPUUID rulebaseId, CPUUID parentRuleId, Object context, CPUUID childRulebaseId)
            throws ObjectNotFoundException, ValidationException, EntityLockException, ActionCannotBeExecutedException,
            RulebaseInvalidOperationException {
        RulebaseEntity rule = getRuleBaseEntity(rulebaseId, parentRuleId);
        setField(rule, fieldName, childRulebaseId);
    }

    public void detachChildRulebase(String fieldName, CPUUID rulebaseId, CPUUID parentRuleId, CPUUID childRulebaseId, Object context)
            throws ObjectNotFoundException, ObjectDeletionException, EntityLockException, ValidationException,
            ActionCannotBeExecutedException {
        setField(getRuleBaseEntity(rulebaseId, parentRuleId), fieldName, null);
    }

    public void detachAllChildRulebases(String fieldName, CPUUID rulebaseId, Object context) throws ObjectNotFoundException,
            ObjectDeletionException, EntityLockException, ValidationException, ActionCannotBeExecutedException {
        for (RulebaseEntity entity : entitiesOf(rulebaseId)) {
            if (entity instanceof RulebaseRule && PropertyUtils.isWriteable(entity, fieldName)) {
                setField(entity, fieldName, null);
            }
        }
    }

    // ---- delete ----

    public void deleteChildEntity(CPUUID entityId, CPUUID rulebaseId, Object context) throws ObjectNotFoundException,
            ObjectDeletionException, ValidationException, RulebaseInvalidOperationException, EntityLockException,
            ActionCannotBeExecutedException {
        RulebaseEntity entity = getRuleBaseEntity(rulebaseId, entityId);
        if (entity.getParent() == null) {
            throw new RulebaseInvalidOperationException("the root section of rulebase " + rulebaseId + " cannot be deleted");
        }
        detach(entity);
        removeTree(entity);
    }

    public void deleteOrderedRuleBase(CPUUID rulebaseId, Object context) throws ObjectNotFoundException, ObjectDeletionException,
            ValidationException, RulebaseInvalidOperationException, EntityLockException, ActionCannotBeExecutedException {
        OrderedRulebase rulebase = getRulebaseObject(rulebaseId);
        for (RulebaseEntity entity : entitiesOf(rulebaseId)) {
            objectStoreSession.remove(entity);
        }
        objectStoreSession.remove(rulebase);
    }

    // ---- structure helpers ----

    private void prepare(DleObject o) {
        if (o.getObjId() == null) {
            o.setObjId(CPUUID.randomCPUUID());
        }
        if (o.getDomainId() == null) {
            o.setDomainId(objectStoreSession.getCurrentDomain());
        }
    }

    private List<RulebaseEntity> entitiesOf(CPUUID rulebaseId) {
        List<RulebaseEntity> result = new ArrayList<>();
        for (RulebaseEntity entity : objectStoreSession.allOfClass(RulebaseEntity.class)) {
            if (rulebaseId.equals(entity.getOwner())) {
                result.add(entity);
            }
        }
        return result;
    }

    private RulebaseSection rootSection(CPUUID rulebaseId) {
        for (RulebaseEntity entity : entitiesOf(rulebaseId)) {
            if (entity instanceof RulebaseSection && entity.getParent() == null) {
                return (RulebaseSection) entity;
            }
        }
        return null;
    }

    private RulebaseSection section(CPUUID rulebaseId, CPUUID sectionId) throws ObjectNotFoundException {
        RulebaseEntity entity = getRuleBaseEntity(rulebaseId, sectionId);
        if (!(entity instanceof RulebaseSection)) {
            throw new ObjectNotFoundException("entity " + sectionId + " is not a section");
        }
        return (RulebaseSection) entity;
    }

    private void insert(CPUUID rulebaseId, CPUUID parentId, int position, RulebaseEntity entity) throws ObjectNotFoundException {
        RulebaseSection parent = section(rulebaseId, parentId);
        prepare(entity);
        entity.setOwner(rulebaseId);
        entity.setParent(parentId);
        List<CPUUID> children = parent.getChildren();
        children.add(Math.max(0, Math.min(position, children.size())), entity.getObjId());
        objectStoreSession.add(entity);
        renumber(parent);
    }

    private void detach(RulebaseEntity entity) {
        DleObject parent = objectStoreSession.find(entity.getParent());
        if (parent instanceof RulebaseSection) {
            ((RulebaseSection) parent).getChildren().remove(entity.getObjId());
            renumber((RulebaseSection) parent);
        }
    }

    private void replace(RulebaseEntity old, RulebaseEntity replacement) {
        replacement.setOwner(old.getOwner());
        replacement.setParent(old.getParent());
        replacement.setPosition(old.getPosition());
        replacement.setDomainId(old.getDomainId());
        DleObject parent = objectStoreSession.find(old.getParent());
        if (parent instanceof RulebaseSection) {
            List<CPUUID> children = ((RulebaseSection) parent).getChildren();
            children.set(children.indexOf(old.getObjId()), replacement.getObjId());
        }
        objectStoreSession.remove(old);
        objectStoreSession.add(replacement);
    }

    private void removeTree(RulebaseEntity entity) {
        if (entity instanceof RulebaseSection) {
            for (CPUUID child : new ArrayList<>(((RulebaseSection) entity).getChildren())) {
                if (objectStoreSession.find(child) instanceof RulebaseEntity) {
                    removeTree((RulebaseEntity) objectStoreSession.find(child));
                }
            }
        }
        objectStoreSession.remove(entity);
    }

    private void addTree(RulebaseEntity entity, List<RulebaseEntity> out) {
        out.add(entity);
        if (entity instanceof RulebaseSection) {
            for (CPUUID child : ((RulebaseSection) entity).getChildren()) {
                DleObject o = objectStoreSession.find(child);
                if (o instanceof RulebaseEntity) {
                    addTree((RulebaseEntity) o, out);
                }
            }
        }
    }

    private void renumber(RulebaseSection section) {
        List<CPUUID> children = section.getChildren();
        for (int i = 0; i < children.size(); i++) {
            DleObject o = objectStoreSession.find(children.get(i));
            if (o instanceof RulebaseEntity) {
                ((RulebaseEntity) o).setPosition(i);
            }
        }
    }

    private static void setField(Object entity, String field, Object value) {
        try {
            PropertyUtils.setProperty(entity, field, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(entity.getClass().getName() + " has no field " + field, e);
        }
    }
}
