/*
 * Keeps per-domain registries of default objects for an upgrade, then uses them to complete
 * migrated objects and repoint references to them. addDefaultObjects registers each domain's
 * defaults by uid and, for supported types, by name. merge matches a migrated JSON object to a
 * default, fills its missing fields from that default, records the default's objId-to-real-uid
 * mapping and marks the default handled. getRealUidDuringUpgrade translates uids during migration
 * and records the ones it cannot resolve yet. After merging, replaceUidOfDefaultObjects,
 * replaceDefaultObjectsLinks and addNewDefaultObjectsToDomain read these maps to rewrite links and
 * create defaults that no migrated object matched, so they must run after the merges they depend
 * on.
 */
package com.velrino.management.upgrade.common.impl;

import com.velrino.infrastructure.cp_introspector.CPPropertyDescriptor;
import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.DleReflectionUtils;
import com.velrino.management.coresvc.LinksManagerSvc;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.annotations.SyncWriteOperation;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.coresvc.replace_criteria.ReplaceAllInUsingCriteria;
import com.velrino.management.coresvc.replace_criteria.ReplaceMode;
import com.velrino.management.dle.annotations.LinkSchema;
import com.velrino.management.dle.annotations.SkipUpgradeMerge;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.dlecommon.ngm_api.VisualisedCheckPointObject;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.UpgradeDefaultDatabaseManager;
import com.velrino.management.upgrade.common.itf.ObjectStoreUpgradeInterface;
import com.velrino.management.upgrade.common.itf.UidManager;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.validation.internal.PropertyUtil;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation for default database manager.
 * This class holds layer data for default Database objects used by upgrade service
 * 
 *
 */
@Configurable
public class UpgradeDefaultDatabaseManagerImpl implements UpgradeDefaultDatabaseManager {

    private static final CPLogger logger = new CPLogger(UpgradeDefaultDatabaseManagerImpl.class);

    // Strings are stored encoded and decoded once when the class is loaded
    private static final String[] STRINGS = {decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")), decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")), decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars(""))};

    /**
     * Both collaborators are looked up lazily through Utils.unwrapBean on first use by their
     * getters and then cached here.
     */
    private ObjectStoreUpgradeInterface objectStoreUpgradeInterface = null;
    private UidManager uidManager = null;

    /// <summary>
    /// Define the supported default objects types here
    /// </summary>
    private Set<String> defaultObjectTypeNames = new HashSet<String>() {
        {
            // Name lookup is limited to defaults whose class simple name is in this set and that
            // are VisualisedCheckPointObject instances; merge uses the JSON object's class simple
            // name against the same set.
            add("");
            add("");
        }
    };

    /**
     * Create once, per domain - the maps of  domainUid -> (objectTypeName -> ( objectName, objectUid) ).
     * This will be used to identify objects in the domains that match the default objects
     *
     * ConcurrentHashMap - to ensure thread safety
     */
    private Map<CPUUID, Map<String, Map<String, CPUUID>>> defaultObjectIdsByTypeAndName = new ConcurrentHashMap<CPUUID, Map<String, Map<String, CPUUID>>>();

    /**
     * Create once, the maps of domainUid -> (defaultObjUid -> DleObject )
     *
     * ConcurrentHashMap - to ensure thread safety
     */
    private Map<CPUUID, Map<CPUUID, DleObject>> defaultObjects = new ConcurrentHashMap<CPUUID, Map<CPUUID, DleObject>>();

    /**
     *  Create once, per domain, set of defaultsUids that were already handled
     *  defaultsUids that were not handled, add to the domain
     */
    private Map<CPUUID, Set<CPUUID>> handledDefaultObjects = new ConcurrentHashMap<CPUUID, Set<CPUUID>>();

    /**
     * create once, per domain
     *	map: treeDomain -> default object objectId -> real object UID
     */
    private Map<CPUUID, Map<CPUUID, CPUUID>> realUidsByDefaultUid = new ConcurrentHashMap<CPUUID, Map<CPUUID, CPUUID>>();

    /**
     * For each domain, set of objects that might have link to default object
     * will be used to repoint the links from default to real objectUid
     *
     * Create and updated during upgrade operation
     */
    private Map<CPUUID, Set<CPUUID>> pendingLinkObjects = new ConcurrentHashMap<CPUUID, Set<CPUUID>>();

    /**
     * For each domain, set of unresolved default uids:  were not handled yet, but found during migration
     *
     * Create and updated during upgrade operation
     */
    private Map<CPUUID, Set<CPUUID>> unresolvedDefaultUids = new ConcurrentHashMap<CPUUID, Set<CPUUID>>();

    /**
     * Per class-and-field cache of skipFields results; both true and false are stored, so the
     * annotations are read once per pair.
     */
    private final Map<String, Boolean> skipFieldCache;

    /**
     * Injected by setObjectCrudSvc; used to fetch objects and to write batches of objects in a
     * single update call.
     */
    private ObjectCrudSvc objectCrudSvc;

    /**
     * Injected by setLinksManagerSvc; used by replaceUidOfDefaultObjects to rewrite every
     * reference from one uid to another.
     */
    private LinksManagerSvc linksManagerSvc;

    public UpgradeDefaultDatabaseManagerImpl() {
        skipFieldCache = new ConcurrentHashMap<String, Boolean>();
    }

    public void setLinksManagerSvc(LinksManagerSvc linksManagerSvc) {
        this.linksManagerSvc = linksManagerSvc;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }


    /**
     * During upgrade operation, return the default object
     * @param defaultUid
     * @param domainUid
     * @return
     */
    @Override
    public DleObject getDefaultObjectDuringUpgrade(CPUUID defaultUid, CPUUID domainUid) {
        if (defaultUid == null || domainUid == null) return null;

        Map<CPUUID, DleObject> objectsForCurrentDomain = defaultObjects.get(domainUid);

        // A default uid that was never registered for the domain yields null after logging, the
        // same result as a null argument.
        if ( objectsForCurrentDomain == null || objectsForCurrentDomain.isEmpty() || !objectsForCurrentDomain.containsKey(defaultUid)) {
            TdLog.info(STRINGS[12],domainUid,defaultUid);
            return null;
        }

        return objectsForCurrentDomain.get(defaultUid);
    }

    /**
     * During upgrade operation, get converted default uid to real uid
     * @param defaultUid
     * @param domainUid
     * @return
     */
    @Override
    public CPUUID getRealUidDuringUpgrade(CPUUID defaultUid, CPUUID domainUid) {
        // Unlike getDefaultObjectDuringUpgrade, a miss here returns the input uid unchanged, so
        // callers can always use the result as a uid.
        Map<CPUUID, DleObject> objectsForCurrentDomain = defaultObjects.get(domainUid);

        if ( objectsForCurrentDomain == null || objectsForCurrentDomain.isEmpty() || !objectsForCurrentDomain.containsKey(defaultUid)) {
            TdLog.info(STRINGS[10],defaultUid);
            return defaultUid;
        }

        // defaultObjects is keyed by checkpoint uid, but realUidsByDefaultUid is keyed by the
        // default's DLE objId, so the key is translated first. Example: a default with checkpoint
        // uid C and objId D that merge matched to real uid R gives C to D to R.
        CPUUID defaultObjUid = objectsForCurrentDomain.get(defaultUid).getObjId();

        Map<CPUUID, CPUUID> realUidsForCurrentDomain = realUidsByDefaultUid.get(domainUid);

        if (realUidsForCurrentDomain != null && !realUidsForCurrentDomain.isEmpty()) {
            if (realUidsForCurrentDomain.containsKey(defaultObjUid)) {
                CPUUID realUid = realUidsForCurrentDomain.get(defaultObjUid);
                TdLog.info(STRINGS[9], realUid,defaultUid);
                return realUid;
            }
        }

        // A registered default with no real uid yet is recorded as unresolved so that
        // replaceUidOfDefaultObjects can later rewrite references still pointing at it; the raw
        // default uid is returned meanwhile.
        Set<CPUUID> unresolvedUids = unresolvedDefaultUids.get(domainUid);
        if (unresolvedUids == null) {
            unresolvedUids = new HashSet<CPUUID>();
            unresolvedDefaultUids.put(domainUid, unresolvedUids);
        }

        TdLog.info(STRINGS[8],defaultUid);
        unresolvedUids.add(defaultUid);
        return defaultUid;
    }

    /**
     * Registers the default objects of a domain, by uid and, for supported types, by name
     * @param defaultObjs
     * @param domainUid
     */
    @Override
    public void addDefaultObjects(List<DleObject> defaultObjs, CPUUID domainUid) {
        // Null or empty input leaves all registries untouched.
        if (defaultObjs == null || defaultObjs.isEmpty()) {
            return;
        }

        TdLog.info(logger,STRINGS[13],defaultObjs.size(),domainUid);

        Map<CPUUID, DleObject> objectsForCurrentDomain = defaultObjects.get(domainUid);

        // The per-domain map is created on first use; a second call for the same domain adds to
        // it, and a repeated uid replaces the earlier object.
        if (objectsForCurrentDomain == null) {
            objectsForCurrentDomain = new HashMap<CPUUID, DleObject>();
            defaultObjects.put(domainUid, objectsForCurrentDomain);
        }

        for (DleObject defaultObj : defaultObjs) {
            // Defaults are keyed by checkpoint uid when present; otherwise, after a warning, by
            // DLE objId, and the name index below uses the same fallback.
            CPUUID objectUid = defaultObj.getCheckPointObjId();
            if (objectUid != null) {
                TdLog.debug(logger, STRINGS[14], objectUid, domainUid);
                objectsForCurrentDomain.put(objectUid, defaultObj);
            } else {
                TdLog.warn(logger, STRINGS[16],
                        defaultObj.getObjId(), defaultObj.getClass().getName());

                // add the current object using its DLE object id
                objectsForCurrentDomain.put(defaultObj.getObjId(), defaultObj);
            }

            // index objects of the supported types by name
            String objectType = defaultObj.getClass().getSimpleName();
            // Only objects passing the type-name filter and the VisualisedCheckPointObject check,
            // with a non-empty name, enter the name index.
            if (objectType == null || objectType.isEmpty() || !defaultObjectTypeNames.contains(objectType)
                    || !(defaultObj instanceof VisualisedCheckPointObject)) continue;

            VisualisedCheckPointObject defaultObject = (VisualisedCheckPointObject)defaultObj;

            String objectName = defaultObject.getName();
            if (objectName == null || objectName.isEmpty()) continue;

            Map<String, Map<String, CPUUID>> defaultObjectsByTypeAndNameForDomain = defaultObjectIdsByTypeAndName.get(domainUid);

            // Create the map for the current domain
            if (defaultObjectsByTypeAndNameForDomain == null) {
                defaultObjectsByTypeAndNameForDomain = new HashMap<String, Map<String,CPUUID>>();
                defaultObjectIdsByTypeAndName.put(domainUid, defaultObjectsByTypeAndNameForDomain);
            }

            // Create the map for the current type
            Map<String, CPUUID> defaultObjectsByNameForCurrentType = defaultObjectsByTypeAndNameForDomain.get(objectType);
            // Within one type, a later default with the same name overwrites the uid recorded for
            // the earlier one.
            if (defaultObjectsByNameForCurrentType == null) {
                defaultObjectsByNameForCurrentType = new HashMap<String, CPUUID>();
                defaultObjectsByTypeAndNameForDomain.put(objectType, defaultObjectsByNameForCurrentType);
            }

            // Add map set {objectName, objectId}
            defaultObjectsByNameForCurrentType.put(objectName, objectUid != null ? objectUid : defaultObj.getObjId());

            TdLog.info(STRINGS[15], objectName, objectType);
        }

        return;
    }

    /**
     * Marks a default object as handled for the given domain
     * @param defaultObjUid
     * @param domainUid
     */
    private void addHandledDefaultObjectToDomain(CPUUID defaultObjUid, CPUUID domainUid) {
        // Handled uids are later subtracted by addNewDefaultObjectsToDomain so that defaults
        // already matched by a migrated object are not created again.
        Set<CPUUID> handledDefaulObjectsForDomain = handledDefaultObjects.get(domainUid);
        if (handledDefaulObjectsForDomain == null) {
            handledDefaulObjectsForDomain = new HashSet<CPUUID>();
            handledDefaultObjects.put(domainUid, handledDefaulObjectsForDomain);
        }
        handledDefaulObjectsForDomain.add(defaultObjUid);
    }

    /**
     * For each uid that getRealUidDuringUpgrade could not resolve, rewrites every link from that
     * default uid to its real uid, or to the default's own objId when merge never matched it.
     * Needs merge to have filled realUidsByDefaultUid; with an empty map it logs an error and does
     * nothing.
     */
    @Override
    @Transactional
    @SyncWriteOperation
    public void replaceUidOfDefaultObjects(final CPUUID treeDomainUid) {

        Set<CPUUID> unresolvedUids = unresolvedDefaultUids.get(treeDomainUid);

        if (unresolvedUids == null || unresolvedUids.isEmpty()) {
            TdLog.info(STRINGS[48],treeDomainUid);
            return;
        }

        Map<CPUUID, DleObject> defaultObjectsForDomain = defaultObjects.get(treeDomainUid);

        if (defaultObjectsForDomain == null || defaultObjectsForDomain.isEmpty()) {
            TdLog.error(logger, STRINGS[45], treeDomainUid);
            return;
        }

        Map<CPUUID, CPUUID> realUidsForDomain = realUidsByDefaultUid.get(treeDomainUid);
        if (realUidsForDomain == null || realUidsForDomain.isEmpty()) {
            TdLog.error(logger, STRINGS[50], treeDomainUid);
            return;
        }

        for (CPUUID defaultObjUid : unresolvedUids) {
            // An unresolved uid that is not a registered default is logged and skipped.
            if (!defaultObjectsForDomain.containsKey(defaultObjUid)) {
                TdLog.info(STRINGS[43], defaultObjUid);
                continue;
            }

            CPUUID objectId = defaultObjectsForDomain.get(defaultObjUid).getObjId();
            try {

                // Example: unresolved C whose default has objId D; if D maps to R, links to C are
                // replaced by R, otherwise by D.
                if (realUidsForDomain.containsKey(objectId)) {
                    CPUUID realUid = realUidsForDomain.get(objectId);

                    TdLog.info(STRINGS[46],defaultObjUid,realUid);

                    linksManagerSvc.replaceByReplaceCriteria(new ReplaceAllInUsingCriteria(defaultObjUid, realUid, ReplaceMode.All));

                } else {

                    TdLog.info(STRINGS[49],defaultObjUid,objectId);

                    linksManagerSvc.replaceByReplaceCriteria(new ReplaceAllInUsingCriteria(defaultObjUid, objectId, ReplaceMode.All));
                }
            } catch (ActionCannotBeExecutedException | ObjectNotFoundException | EntityLockException | ValidationException ex) {
                // Any failure from the links service aborts the loop and is rethrown as
                // CpmGeneralException, so the unresolved set is not cleared and keeps every uid.
                TdLog.error(STRINGS[47],defaultObjUid,ex);
                throw new CpmGeneralException(STRINGS[52],
                                              null,
                                              STRINGS[51] + treeDomainUid + STRINGS[44] + ex);
            }
        }

        // Cleared only after all replacements succeeded, so a second call for the domain returns
        // early.
        unresolvedUids.clear();
    }

    /**
     * Rewrites, inside the objects that doMerge flagged as having link fields copied from
     * defaults, any owned uid that is a default objId into the matching real uid. All flagged
     * objects are fetched and rewritten first and then saved in a single update call.
     */
    @Override
    @Transactional
    @SyncWriteOperation
    public void replaceDefaultObjectsLinks(final CPUUID treeDomainUid) {
        Set<CPUUID> objectsWithRelevantLinks = pendingLinkObjects.get(treeDomainUid);

        if (objectsWithRelevantLinks == null || objectsWithRelevantLinks.isEmpty()) {
            return;
        }

        // Without objId-to-real-uid mappings nothing can be rewritten, so the pending set is left
        // as is for a later call.
        Map<CPUUID, CPUUID> realUidsForDomain = realUidsByDefaultUid.get(treeDomainUid);
        if (realUidsForDomain == null || realUidsForDomain.isEmpty()) {
            TdLog.error(logger , STRINGS[40]);
            return;
        }

        List<DleObject> objectsToUpdate = new ArrayList<DleObject>();

        try {
            for (CPUUID objectUID : objectsWithRelevantLinks) {
                // BASIC_ONLY fetch; the whole batch fails if any flagged uid no longer exists.
                DleObject oldObject = objectCrudSvc.getObject(objectUID, ObjectCrudSvc.ObjectInfo.BASIC_ONLY);

                TdLog.info(logger, STRINGS[41], objectUID);

                // Replacement uses realUidsForDomain, keyed by default objId, so only references
                // to defaults that merge matched are changed.
                getUidManager().traverseObjAndReplaceOwnedUids(oldObject, realUidsForDomain, false, false);

                objectsToUpdate.add(oldObject);
            }

            // The pending set is cleared only after the batch update succeeds; on a failure
            // nothing is saved and the set keeps its uids.
            objectCrudSvc.update(objectsToUpdate);
            objectsWithRelevantLinks.clear();
        } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
            TdLog.error(logger, STRINGS[42], treeDomainUid, e);
            throw new CpmGeneralException(STRINGS[52], null, STRINGS[51] + treeDomainUid + STRINGS[44] + e);
        }
    }

    /**
     * Finds the default matching a migrated object, first by uid and then, for supported types, by
     * name. It fills the object's absent fields from that default, marks the default handled and
     * records default objId to migrated uid. Returns early with no state change when the domain
     * has no defaults or no default matches.
     */
    @Override
    public void merge(JsonObject jsonObject) {
        // Three uids are read from the JSON: an explicit default uid, the object's own uid and its
        // tree domain uid.
        CPUUID defaultObjectUid = jsonObject.getUuid(STRINGS[58]);
        CPUUID objectUid = jsonObject.getUuid(STRINGS[55]);
        CPUUID treeDomainUid = jsonObject.getUuid(STRINGS[57]);

        boolean wasAddedUsingDefaultsName = false;
        CPUUID defaultObjectUidFromDefaultsName = null;

        Map<CPUUID, DleObject> objectsForCurrentDomain = defaultObjects.get(treeDomainUid);

        // no default objects registered for this domain
        if (objectsForCurrentDomain == null) {
            TdLog.error(STRINGS[59],treeDomainUid);
            return;
        }

        DleObject defaultObject;
        // An explicit default uid takes precedence; otherwise the object's own uid is tried, which
        // matches when the migrated object keeps the default's uid.
        if (defaultObjectUid != null) {
            defaultObject = objectsForCurrentDomain.get(defaultObjectUid);
        } else {
            defaultObject = objectsForCurrentDomain.get(objectUid);
        }

        // Not found by uid: for a known default type, look the default object up by name.
        if (defaultObject == null) {
            // The name fallback applies only when the JSON object's class simple name is one of
            // defaultObjectTypeNames; any missing map, empty name or unknown name ends the call
            // without changes.
            Class<?> clazz = jsonObject.getObjectClass();
            if (clazz != null && defaultObjectTypeNames.contains(clazz.getSimpleName())) {

                Map<String, Map<String, CPUUID>> defaultObjectsByTypeAndNameForDomain = defaultObjectIdsByTypeAndName.get(treeDomainUid);

                // no default objects have been defined for this domain.
                if (defaultObjectsByTypeAndNameForDomain == null || defaultObjectsByTypeAndNameForDomain.isEmpty()) return;

                Map<String, CPUUID> defaultObjectsByNameForCurrentType = defaultObjectsByTypeAndNameForDomain.get(clazz.getSimpleName());

                // no default objects have been defined for this object type.
                if (defaultObjectsByNameForCurrentType == null || defaultObjectsByNameForCurrentType.isEmpty()) return;

                String objectName = jsonObject.getString(STRINGS[54]);

                TdLog.info(STRINGS[53], objectUid, clazz.getSimpleName(),objectName);

                if (objectName == null || objectName.isEmpty() || !defaultObjectsByNameForCurrentType.containsKey(objectName)) return;

                defaultObjectUidFromDefaultsName = defaultObjectsByNameForCurrentType.get(objectName);

                defaultObject = objectsForCurrentDomain.get(defaultObjectUidFromDefaultsName);

                wasAddedUsingDefaultsName = true;
            }
        }

        // Also reached when the class is not a supported type or the name maps to a uid no longer
        // in the domain's defaults.
        if (defaultObject == null) return;

        TdLog.info(STRINGS[56], objectUid);

        doMerge(jsonObject, defaultObject, treeDomainUid);

        // The uid marked handled is the one the match was found by: the explicit default uid, the
        // object's own uid, or the uid taken from the name index.
        if (!wasAddedUsingDefaultsName){
            addHandledDefaultObjectToDomain(defaultObjectUid != null ? defaultObjectUid:objectUid, treeDomainUid);
        }
        else if (wasAddedUsingDefaultsName && defaultObjectUidFromDefaultsName != null) {
            addHandledDefaultObjectToDomain(defaultObjectUidFromDefaultsName, treeDomainUid);
        }

        // Keyed by the default's DLE objId, the form getRealUidDuringUpgrade and the
        // link-rewriting methods look up; a later merge to the same default overwrites the real
        // uid.
        Map<CPUUID, CPUUID> realUidsByDefaultUidForDomain = realUidsByDefaultUid.get(treeDomainUid);
        if (realUidsByDefaultUidForDomain == null) {
            realUidsByDefaultUidForDomain = new HashMap<CPUUID, CPUUID>();
            realUidsByDefaultUid.put(treeDomainUid, realUidsByDefaultUidForDomain);
        }

        realUidsByDefaultUidForDomain.put(defaultObject.getObjId(), objectUid);
    }

    /**
     * Copies into the JSON object each property of its class that the JSON lacks, unless
     * skipFields excludes it and only when the default has a non-null value for it. Properties
     * already present in the JSON are never overwritten.
     */
    private void doMerge(JsonObject jsonObject, DleObject defaultObject, CPUUID treeDomainUid ){

        CPUUID objectUid = jsonObject.getUuid(STRINGS[60]);
        Class<?> objectClass = jsonObject.getObjectClass();
        CPPropertyDescriptor[] visualizeFields = DleReflectionUtils.getPropertyDescriptors(objectClass);

        for (CPPropertyDescriptor fieldDesc: visualizeFields){

            String fieldName = fieldDesc.getName();
            // Checked per property name of the migrated object's class, not of the default's
            // class.
            if (skipFields(fieldName, objectClass) || jsonObject.has(fieldName)) {
                continue;
            }

            // deep copy of object
            JsonObject copyOfJsonObjectFromDefaultsXML = new JsonObject(JacksonContext.getObjectMapper().valueToTree(defaultObject));

            // The value is read from the default only to test for null and to log it; the copied
            // value comes from the JSON tree built from the default.
            Object defaultFieldValue = PropertyUtil.getProperty(defaultObject, fieldName);

            if (defaultFieldValue != null) {
                TdLog.info(STRINGS[61],fieldName,defaultFieldValue,objectUid);

                // A copied property whose getter carries LinkSchema may hold default uids, so the
                // object is queued for replaceDefaultObjectsLinks.
                LinkSchema linkAnnotation = fieldDesc.getReadMethod().getAnnotation(LinkSchema.class);
                if (linkAnnotation != null) {
                    Set<CPUUID> objectsForCurrentDomain = pendingLinkObjects.get(treeDomainUid);
                    if (objectsForCurrentDomain == null) {
                        objectsForCurrentDomain = new HashSet<CPUUID>();
                        pendingLinkObjects.put(treeDomainUid, objectsForCurrentDomain);
                    }
                    objectsForCurrentDomain.add(objectUid);
                }

                // Puts the default's field in JSON tree form, the same representation as the other
                // fields of jsonObject.
                jsonObject.put(fieldName, copyOfJsonObjectFromDefaultsXML.get(fieldName));
            }
        }
    }

    /**
     * Decides whether a property is excluded from filling from defaults: true when
     * SkipUpgradeMerge on its getter or field says shouldSkipMerge, otherwise when
     * java.beans.Transient is present with value true.
     */
    private boolean skipFields(String fieldName, Class<?> objectClass) {
        String cacheKey = objectClass.getCanonicalName() + "" + fieldName;
        if (skipFieldCache.containsKey(cacheKey)) {
            return skipFieldCache.get(cacheKey);
        }

        // Obtain annotation - will allow skipping
        SkipUpgradeMerge ann = DleReflectionUtils.getAnnotationFromGetterOrField(objectClass, SkipUpgradeMerge.class, fieldName);
        boolean skipMerge = ann != null? ann.shouldSkipMerge():false;

        // Transient is checked only when SkipUpgradeMerge did not already request skipping.
        if (!skipMerge) {
            Transient tAnn = DleReflectionUtils.getAnnotationFromGetterOrField(objectClass, java.beans.Transient.class, fieldName);
            skipMerge = tAnn != null? tAnn.value():false;
        }

        skipFieldCache.put(cacheKey,skipMerge);

        return skipMerge;
    }

    /**
     * Creates in the domain the registered defaults that no migrated object matched and the caller
     * did not exclude, after replacing their owned default uids with the real uids found by merge.
     * Example: defaults C1, C2, C3, handled C1, defaultsIgnored C3, so only C2 is created.
     */
    @Override
    @Transactional
    @SyncWriteOperation
    public void addNewDefaultObjectsToDomain(final CPUUID treeDomainUid, final List<CPUUID> defaultsIgnored) {
        Map<CPUUID, DleObject> srcDefaultObjects = defaultObjects.get(treeDomainUid);

        if (srcDefaultObjects == null || srcDefaultObjects.isEmpty()) {
            TdLog.warn(logger , STRINGS[2], treeDomainUid);
            return;
        }

        // Works on a copy of the key set so the registry itself is not changed by the removals
        // below.
        List<CPUUID> defaultObjectsLeftToHandle = new ArrayList<CPUUID>();
        defaultObjectsLeftToHandle.addAll(srcDefaultObjects.keySet());

        Set<CPUUID> handeledDefaultObjectsForDomain = handledDefaultObjects.get(treeDomainUid);

        List<DleObject> objectsToAddOrUpdate = new ArrayList<DleObject>();

        if (handeledDefaultObjectsForDomain != null && !handeledDefaultObjectsForDomain.isEmpty()) {
            //remove the handled defaults objects
            defaultObjectsLeftToHandle.removeAll(handeledDefaultObjectsForDomain);
        }

        if (defaultsIgnored != null && !defaultsIgnored.isEmpty()) {
            //remove defaults objects that were excluded by the caller
            defaultObjectsLeftToHandle.removeAll(defaultsIgnored);
        }

        // With no merge recorded for the domain, no real-uid map exists and nothing is created;
        // only a warning is logged.
        Map<CPUUID, CPUUID> realUidsByDefaultUidForDomain = realUidsByDefaultUid.get(treeDomainUid);
        if (realUidsByDefaultUidForDomain != null) {

            // Create objects that were not handled
            for (CPUUID defaultObjUid : defaultObjectsLeftToHandle) {
                DleObject objectToCreate = srcDefaultObjects.get(defaultObjUid);
                objectToCreate.setFolder(getObjectStoreSession().readFolderIdByPath(STRINGS[5]));

                if (objectToCreate != null) {
                        // Owned uids that point at matched defaults are redirected to their real
                        // objects before saving.
                        getUidManager().traverseObjAndReplaceOwnedUids(objectToCreate, realUidsByDefaultUidForDomain, false, false);
                        objectsToAddOrUpdate.add(objectToCreate);

                    TdLog.info(logger, STRINGS[1],
                            objectToCreate.getObjId(), objectToCreate.getCheckPointObjId(), objectToCreate.getDomainId(), objectToCreate.getClass().getName());
                }
            }

            // Even when every default was handled or ignored, update is still called, with an
            // empty list.
            try{
                // after all attributes where fixed, do only one core layer round trip
                objectCrudSvc.update(objectsToAddOrUpdate);
            } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
                TdLog.error(logger, STRINGS[3], treeDomainUid);
                throw new CpmGeneralException(STRINGS[7], null, STRINGS[6], e);
            }
        } else {
            // Both STRINGS parts are joined with the domain uid into one warning text.
            TdLog.warn(logger, STRINGS[0] + treeDomainUid + STRINGS[4]);
        }
    }

    /**
     *
     * @return the instance of ObjectStoreUpgradeInterface
     */
    private ObjectStoreUpgradeInterface getObjectStoreSession(){
        // Resolved only on the first call, then reused for the life of this instance.
        if (objectStoreUpgradeInterface == null){
            objectStoreUpgradeInterface = Utils.unwrapBean(ObjectStoreUpgradeInterface.class, STRINGS[62]);
        }
        return objectStoreUpgradeInterface;
    }

    /**
     * Same lazy lookup and caching as getObjectStoreSession.
     */
    private UidManager getUidManager(){
        if (uidManager == null){
            uidManager = Utils.unwrapBean(UidManager.class, STRINGS[11]);
        }
        return uidManager;
    }

    /**
     * Applies an extra XOR with 0x21 only to a one-character input; longer or empty inputs are
     * returned as the char array of the string.
     */
    private static char[] toKeyedChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x21;
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by its position modulo 5, then
     * builds a String and interns it so equal results share one instance.
     */
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            int key;
            // The key sequence repeats every five characters; position 7, for example, uses the
            // same key as position 2.
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
