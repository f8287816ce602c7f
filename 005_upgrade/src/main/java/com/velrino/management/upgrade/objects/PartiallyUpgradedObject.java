/*
 * Persistent entity that records an object whose upgrade has only partly completed. It holds the
 * original object's id and class name, the object in serialized text form, and the set of domain
 * ids it concerns. The class-level named queries let callers find these records by original id,
 * class, serialized content or domain. Several queries join through the relevant-domains
 * collection table with an exists subquery, so a record matches when any one of its domains equals
 * the parameter. Updates run a handler bean in the BEFORE_END phase, with DO_NOT_RUN as its
 * upgrade behavior, and equality and hashing cover the inherited state plus all four fields.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.annotations.objcrud.ObjCrudTriggers;
import com.velrino.management.coresvc.annotations.objcrud.OnUpdateTrigger;
import com.velrino.management.dle.annotations.AuditLogObjectCrudOperations;
import com.velrino.management.dle.annotations.DleField;
import com.velrino.management.dle.annotations.DleType;
import com.velrino.management.dle.annotations.ObjectStoreAccessPermission;
import com.velrino.management.dle.annotations.dle_extender.ClassExtended;
import com.velrino.management.dlecommon.ngm_api.DleObject;

import static com.velrino.management.upgrade.objects.PartiallyUpgradedObject.*;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.eclipse.persistence.annotations.BatchFetch;
import org.eclipse.persistence.annotations.BatchFetchType;

/**
 * The handler bean is named by a string literal, so renaming or moving that class needs this text
 * changed by hand.
 */
@ObjCrudTriggers(onUpdateTriggers = @OnUpdateTrigger(handlerBeanClass = "com.velrino.management.upgrade.base.PartiallyUpgradedObjectTrigger", updatePhase = ObjectCrudSvc.UpdatePhase.BEFORE_END, upgradeBehavior = ObjectCrudSvc.UpgradeBehavior.DO_NOT_RUN))
        @NamedQueries({
        // Query names and parameter names come from the constants below, through the static
        // import, so callers must bind parameters with those same constants. For example, a record
        // whose domains are {A, B} matches a DOMAIN_ID of B because the subquery tests membership.
        // The ClassAndDomainsId query uses "in :DOMAIN_ID" and so expects a collection rather than
        // a single id. Both by-class-and-domain queries sort by original id.
        @NamedQuery(name = getPartiallyUpgradedObjectsByOriginalObjIdAndDomainId, query = "select puo from PartiallyUpgradedObject puo where exists(select domain from puo.relevantDomains domain where domain=" +
                ":" + DOMAIN_ID + ") and puo.originalObjId=:" + ORIG_OBJ_ID),
        @NamedQuery(name = getPartiallyUpgradedObjectsByClassAndDomainId, query = "select puo from PartiallyUpgradedObject puo where exists(select domain from puo.relevantDomains domain where domain=" +
                ":" + DOMAIN_ID + ") and puo.originalObjClass=:" + ORIG_OBJ_CLASS+" order by puo.originalObjId"),
        @NamedQuery(name = getPartiallyUpgradedObjectsByClassAndOriginalObjId, query = "select puo from PartiallyUpgradedObject puo where puo.originalObjClass=:" +
                ORIG_OBJ_CLASS + " and puo.originalObjId=:" + ORIG_OBJ_ID),
        @NamedQuery(name = getPartiallyUpgradedObjectsByOriginalObjId, query = "select puo from PartiallyUpgradedObject puo where puo.originalObjId=:" +
                ORIG_OBJ_ID),
        @NamedQuery(name = getGetPartiallyUpgradedObjectsByClassAndSerializedObj, query = "select p from PartiallyUpgradedObject p where p.originalObjClass=:" +
                ORIG_OBJ_CLASS + " and p.serializedObject=:" + SERIALIZED_OBJ),
        @NamedQuery(name = getPartiallyUpgradedObjectsByRelevantDomainId, query = "select puo from PartiallyUpgradedObject puo where exists(select domain from puo.relevantDomains domain where domain=:" +
                DOMAIN_ID + ")"),
        @NamedQuery(name = getAllPartiallyUpgradedObjects, query = "select p from PartiallyUpgradedObject p where p.originalObjClass=:" +
                ORIG_OBJ_CLASS + " and p.serializedObject=:" + SERIALIZED_OBJ),
        @NamedQuery(name = getOriginalObjClassByDomainId, query = "select distinct puo.originalObjClass from PartiallyUpgradedObject puo where exists(select domain from puo.relevantDomains domain where domain=:" +
                DOMAIN_ID + ")"),
        @NamedQuery(name = getAllOriginalObjIdOfClassByDomainId, query = "select puo.originalObjId from PartiallyUpgradedObject puo where exists(select domain from puo.relevantDomains domain where domain=:" +
                DOMAIN_ID +") and puo.originalObjClass=:" + ORIG_OBJ_CLASS),
        @NamedQuery(name = getPartiallyUpgradedObjectsByClassAndDomainsId, query = "select puo from PartiallyUpgradedObject puo where exists(select domain from puo.relevantDomains domain where domain in :" +
                DOMAIN_ID + ") and puo.originalObjClass=:" + ORIG_OBJ_CLASS+" order by puo.originalObjId"),
})
        @DleType(readPermission = "no_permissions", writePermission = "no_permissions", auditLogObjectCrudOperations = true, storedInDataBase = true)
        @XmlRootElement
        @XmlType(name = "PartiallyUpgradedObject")
        @XmlAccessorType(XmlAccessType.PROPERTY)
        @Entity
        @AuditLogObjectCrudOperations(true)
        @ObjectStoreAccessPermission(readPermission = "no_permissions", writePermission = "no_permissions")
        @ClassExtended
        public class PartiallyUpgradedObject extends DleObject implements Serializable {


// Parameter names that are shared between the query text above and the code that binds values.
public static final String ORIG_OBJ_ID = "ORIG_OBJ_ID";
public static final String ORIG_OBJ_CLASS = "ORIG_OBJ_CLASS";
public static final String DOMAIN_ID = "DOMAIN_ID";
public static final String SERIALIZED_OBJ = "SERIALIZED_OBJ";

// The string value differs from the constant's name (it omits "By"), so look this query up through
// the constant and not by its spelled-out name.
public static final String getPartiallyUpgradedObjectsByOriginalObjIdAndDomainId = "PartiallyUpgradedObject.getPartiallyUpgradedObjectsOriginalObjId";
public static final String getPartiallyUpgradedObjectsByClassAndDomainId = "PartiallyUpgradedObject.getPartiallyUpgradedObjectsByClassAndDomainId";
public static final String getPartiallyUpgradedObjectsByClassAndOriginalObjId = "PartiallyUpgradedObject.getPartiallyUpgradedObjectsByClassAndOriginalObjId";
public static final String getGetPartiallyUpgradedObjectsByClassAndSerializedObj = "PartiallyUpgradedObject.getGetPartiallyUpgradedObjectsByClassAndSerializedObj";
public static final String getPartiallyUpgradedObjectsByRelevantDomainId = "PartiallyUpgradedObject.getPartiallyUpgradedObjectsByRelevantDomainId";
// Despite its name, the query behind this constant filters by class and serialized object, exactly
// like the query behind getGetPartiallyUpgradedObjectsByClassAndSerializedObj.
public static final String getAllPartiallyUpgradedObjects = "PartiallyUpgradedObject.getAllPartiallyUpgradedObjects";
public static final String getPartiallyUpgradedObjectsByOriginalObjId = "PartiallyUpgradedObject.getPartiallyUpgradedObjectsByOriginalObjId";
public static final String getOriginalObjClassByDomainId = "PartiallyUpgradedObject.getOriginalObjClassByDomainId";
public static final String getAllOriginalObjIdOfClassByDomainId = "PartiallyUpgradedObject.getAllOriginalObjIdOfClassByDomainId";
public static final String getPartiallyUpgradedObjectsByClassAndDomainsId = "PartiallyUpgradedObject.getPartiallyUpgradedObjectsByClassAndDomainsId";

private CPUUID originalObjId;

private String originalObjClass;

// Holds the whole original object as text; the getter maps it to a TEXT column.
private String serializedObject;

// Ids of the domains this record applies to; all the domain-based queries match against these.
private Set<CPUUID> relevantDomains;

// Changing this value makes instances serialized earlier fail to deserialize.
static final long serialVersionUID = -7188502964930071900L;

    public CPUUID getOriginalObjId() {
    return originalObjId;
}

    public void setOriginalObjId(CPUUID originalObjId) {
    this.originalObjId = originalObjId;
}

    public String getOriginalObjClass() {
    return originalObjClass;
}

    public void setOriginalObjClass(String originalObjClass) {
    this.originalObjClass = originalObjClass;
}

    // A TEXT column keeps long serialized objects from being cut to the provider's default string
    // column length.
    @Column(columnDefinition = "TEXT")
    public String getSerializedObject() {
    return serializedObject;
}

    public void setSerializedObject(String serializedObject) {
    this.serializedObject = serializedObject;
}

    // Eager fetch means every loaded record carries its domains. BatchFetch IN loads the
    // collections for many records in one extra query instead of one query per record. The
    // owner_id join column refers to the inherited objId.
    @BatchFetch(BatchFetchType.IN)
    @DleField
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "CT_partially_upgraded_object_relevant_domains", joinColumns = @JoinColumn(name = "owner_id", referencedColumnName = "objId"))
    public Set<CPUUID> getRelevantDomains() {
    return relevantDomains;
}

    public void setRelevantDomains(Set<CPUUID> relevantDomains) {
    this.relevantDomains = relevantDomains;
}

@Override
public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PartiallyUpgradedObject)) return false;
    // The inherited state must match as well, as decided by DleObject's equals, before any field
    // here is compared.
    if(!super.equals(o)) return false;

    PartiallyUpgradedObject partiallyUpgradedObject = (PartiallyUpgradedObject) o;

    if (originalObjId != null ? !originalObjId.equals(partiallyUpgradedObject.originalObjId) : partiallyUpgradedObject.originalObjId != null)
        return false;
    if (originalObjClass != null ? !originalObjClass.equals(partiallyUpgradedObject.originalObjClass) : partiallyUpgradedObject.originalObjClass != null)
        return false;
    if (serializedObject != null ? !serializedObject.equals(partiallyUpgradedObject.serializedObject) : partiallyUpgradedObject.serializedObject != null)
        return false;

    // Set equality ignores order, so domains {A, B} and {B, A} count as equal.
    if (relevantDomains != null ? !relevantDomains.equals(partiallyUpgradedObject.relevantDomains) : partiallyUpgradedObject.relevantDomains != null)
        return false;

    return true;
}

@Override
public int hashCode() {
    // Starting from super.hashCode keeps the hash consistent with equals, which also defers to the
    // superclass. Each field is folded in as 31 * result + hash, with null counting as 0. For
    // example, a super hash of 1 with all fields null gives 31, 961, 29791, then 923521.
    int result = super.hashCode();
    result = 31 * result + (originalObjId != null ? originalObjId.hashCode() : 0);
    result = 31 * result + (originalObjClass != null ? originalObjClass.hashCode() : 0);
    result = 31 * result + (serializedObject != null ? serializedObject.hashCode() : 0);
    result = 31 * result + (relevantDomains != null ? relevantDomains.hashCode() : 0);
    return result;
}


}
