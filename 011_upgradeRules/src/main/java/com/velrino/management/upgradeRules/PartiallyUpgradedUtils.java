/*
 * Stores and retrieves records that keep a JSON copy of an object, keyed by its original id and
 * class name, together with the set of domains it is relevant to. Every method that queries the
 * store first switches the shared objectStoreSession to the system domain. It then restores the
 * domain returned by that switch in a finally block, so callers keep their own domain even when an
 * exception escapes. Writes go through objectCrudSvc, and Jackson failures or store exceptions are
 * logged and rethrown as CpmGeneralException. The three setters must be called before init,
 * because init reads serverConfiguration to fill the default-domain set used by the two domain
 * checks.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectDeletionException;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.objects.PartiallyUpgradedObject;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class PartiallyUpgradedUtils {

    /**
     * Built once at class initialisation by passing each literal through prepareChars and then
     * decode; methods pick entries by index as log formats, query names, query parameter names and
     * error texts. The static methods run safely here because they use no static fields.
     */
    static private final String messages[] =
            {
                    /*0*/decode(prepareChars("")),
                    /*1*/decode(prepareChars("")),
                    /*2*/decode(prepareChars("")),
                    /*3*/decode(prepareChars("")),
                    /*4*/decode(prepareChars("")),
                    /*5*/decode(prepareChars("")),
                    /*6*/decode(prepareChars("")),
                    /*7*/decode(prepareChars("")),
                    /*8*/decode(prepareChars("")),
                    /*9*/decode(prepareChars("")),
                    /*10*/decode(prepareChars("")),
                    /*11*/decode(prepareChars("")),
                    /*12*/decode(prepareChars("")),
                    /*13*/decode(prepareChars("")),
                    /*14*/decode(prepareChars("")),
                    /*15*/decode(prepareChars("")),
                    /*16*/decode(prepareChars("")),
                    /*17*/decode(prepareChars("")),
                    /*18*/decode(prepareChars("")),
                    /*19*/decode(prepareChars("")),
                    /*20*/decode(prepareChars("")),
                    /*21*/decode(prepareChars("")),
                    /*22*/decode(prepareChars("")),
                    /*23*/decode(prepareChars("")),
                    /*24*/decode(prepareChars("")),
                    /*25*/decode(prepareChars("")),
                    /*26*/decode(prepareChars("")),
                    /*27*/decode(prepareChars("")),
                    /*28*/decode(prepareChars("")),
                    /*29*/decode(prepareChars("")),
                    /*30*/decode(prepareChars("")),
                    /*31*/decode(prepareChars("")),
                    /*32*/decode(prepareChars("")),
                    /*33*/decode(prepareChars("")),
                    /*34*/decode(prepareChars("")),
                    /*35*/decode(prepareChars("")),
                    /*36*/decode(prepareChars("")),
                    /*37*/decode(prepareChars("")),
                    /*38*/decode(prepareChars("")),
                    /*39*/decode(prepareChars("")),
                    /*40*/decode(prepareChars("")),
                    /*41*/decode(prepareChars("")),
                    /*42*/decode(prepareChars("")),
                    /*43*/decode(prepareChars("")),
                    /*44*/decode(prepareChars("")),
                    /*45*/decode(prepareChars("")),
                    /*46*/decode(prepareChars("")),
            };


    /**
     * Final and filled only by init; being a set, repeated adds of the same domain leave it
     * unchanged, so calling init twice does no harm.
     */
    private final Set<CPUUID> defaultDomains = new HashSet<>();
    private ObjectStoreSession objectStoreSession;
    private ObjectCrudSvc objectCrudSvc;
    private ServerConfiguration serverConfiguration;

    /**
     * Depends on serverConfiguration, so it must run after setServerConfiguration or the call
     * below throws a NullPointerException.
     */
    void init(){
    	defaultDomains.add(ObjectsConstants.Domains.SYSTEM_DOMAIN);
        defaultDomains.add(ObjectsConstants.Domains.APPI_DOMAIN);
        defaultDomains.add(ObjectsConstants.Domains.LOG_DOMAIN);
        defaultDomains.add(ObjectsConstants.Domains.IPS_DOMAIN);
        defaultDomains.add(ObjectsConstants.Domains.CHECK_POINT_DATA_DOMAIN);
        // The global domain counts as a default domain only on a single-domain server.
        if(!serverConfiguration.isMultiDomain()){
        	defaultDomains.add(ObjectsConstants.Domains.GLOBAL_DOMAIN);
        }
    }
    

    /**
     * Removes the stored record for the given original object; when no record matches, it returns
     * without touching the store.
     */
    public void deletePartiallyUpgradedObject(CPUUID originalId, String originalClassName) {
        // The lookup does its own domain switch and restore, so the switch below is a second,
        // separate one for the delete.
        PartiallyUpgradedObject partiallyUpgradedObject = findPartiallyUpgradedObject(originalId, originalClassName);
        if (partiallyUpgradedObject != null) {
            CPUUID oldDomain = null;
            try {
                // switchDomain returns the previous domain, which the finally block restores; if
                // this call throws, oldDomain stays null and nothing is restored.
                oldDomain = objectStoreSession.switchDomain(ObjectsConstants.Domains.SYSTEM_DOMAIN);
                // The record's own id, not the original object's id, is what gets deleted.
                objectCrudSvc.delete(partiallyUpgradedObject.getObjId());
            } catch (ObjectNotFoundException | ObjectDeletionException | ValidationException | EntityLockException |
                    ActionCannotBeExecutedException e) {
                TdLog.error(messages[2], partiallyUpgradedObject.getObjId(), e);
                // Each listed store exception becomes the same runtime CpmGeneralException after
                // the record id and cause are logged.
                throw new CpmGeneralException(messages[1], null, messages[0]);
            } finally {
                if (oldDomain != null) {
                    objectStoreSession.switchDomain(oldDomain);
                }
            }
        }
    }

    /**
     * Looks up the single partially upgraded object with the given original id and class name in the system domain.
     */
    private PartiallyUpgradedObject findPartiallyUpgradedObject(CPUUID originalObjId, String originalObjectClassName) {
        // retVal is assigned only inside the try, so a query exception propagates after the domain
        // is restored instead of returning a value.
        CPUUID oldDomain = null;
        PartiallyUpgradedObject retVal;
        try {
            oldDomain = objectStoreSession.switchDomain(ObjectsConstants.Domains.SYSTEM_DOMAIN);
            // Named query with two parameters: the original id and the original class name, each
            // bound under a parameter name taken from the messages table.
            retVal = (PartiallyUpgradedObject) objectStoreSession.findSingleResultWithTwoParamsNamedQuery(
                    PartiallyUpgradedObject.class,
                    messages[16],
                    messages[17],
                    originalObjId, messages[18], originalObjectClassName);
        } finally {
            if (oldDomain != null) {
                objectStoreSession.switchDomain(oldDomain);
            }
        }
        return retVal;
    }

    /**
     * Checks whether a partially upgraded object with the given original id and class name exists.
     */
    public boolean checkIfPartiallyUpgradedObjectExist(final CPUUID originalObjId, final String originalObjectClassName) {
        // Never reassigned, so the finally block below restores nothing; the domain handling is
        // done inside findPartiallyUpgradedObject.
        CPUUID oldDomain = null;
        try {
            PartiallyUpgradedObject partiallyUpgradedObject =
                    findPartiallyUpgradedObject(originalObjId, originalObjectClassName);
            // The answer rests only on whether the lookup returned a record; either outcome is
            // logged at info level.
            if (partiallyUpgradedObject == null) {
                TdLog.info(messages[11], originalObjId, originalObjectClassName);
                return false;
            } else {
                TdLog.info(messages[12], originalObjId, originalObjectClassName);
                return true;
            }
        } finally {
            if (oldDomain != null) {
                objectStoreSession.switchDomain(oldDomain);
            }
        }
    }

    /**
     * Updates the existing partially upgraded object with the new serialized object and relevant domains,
     * or creates it when none exists.
     * <br>
     * The partially upgraded object belongs to the system domain.
     */
    public PartiallyUpgradedObject updatePartiallyUpgradedObject(CPUUID origObjId, String origClassName, Object newSerializedObject, Set<CPUUID> relevantDomains) {
        // Acts as an upsert: an existing record gets a new JSON payload and domain set, and a
        // missing one is created.
        CPUUID oldDomain = null;
        try {
            // The switch covers the create path as well, since createPartiallyUpgradedObject does
            // no domain switching itself.
            oldDomain = objectStoreSession.switchDomain(ObjectsConstants.Domains.SYSTEM_DOMAIN);
            PartiallyUpgradedObject partiallyUpgradedObject =
                    (PartiallyUpgradedObject) objectStoreSession.findSingleResultWithTwoParamsNamedQuery(
                            PartiallyUpgradedObject.class,
                            messages[20],
                            messages[27],
                            origObjId, messages[25], origClassName);
            // No match for this id and class name sends the call to createPartiallyUpgradedObject,
            // whose result is returned directly.
            if (partiallyUpgradedObject == null) {
                TdLog.info(messages[26], origClassName, origObjId);
                return createPartiallyUpgradedObject(origObjId, origClassName, newSerializedObject, relevantDomains);
            }
            try {
                // Serialising first means a Jackson failure throws before any field of the stored
                // record is changed.
                String serializedObject = JacksonContext.getObjectMapper().writeValueAsString(newSerializedObject);
                partiallyUpgradedObject.setSerializedObject(serializedObject);
            } catch (JsonProcessingException e) {
                TdLog.error(messages[29], origObjId, e);
                throw new CpmGeneralException(messages[19], null, messages[28]);
            }
            // The new set replaces the stored one rather than being merged with it.
            partiallyUpgradedObject.setRelevantDomains(relevantDomains);
            try {
                TdLog.info(messages[24], origClassName, origObjId);
                // Only after this update does the changed record reach the store; its exceptions
                // are wrapped like the serialisation failure above.
                objectCrudSvc.update(partiallyUpgradedObject);
                return partiallyUpgradedObject;
            } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
                TdLog.error(messages[22], origObjId, e);
                throw new CpmGeneralException(messages[23], null, messages[21]);
            }
        } finally {
            if (oldDomain != null) {
                objectStoreSession.switchDomain(oldDomain);
            }
        }
    }


    /**
     * Rebuilds the original object from its stored JSON, using origClass both for the class-name
     * match in the query and as the Jackson target type.
     */
    public <T extends DleObject> T findObjectByOrigIdOfPartiallyUpgradedObject(CPUUID origObjId, Class<T> origClass) {
        CPUUID oldDomain = null;
        try {
            oldDomain = objectStoreSession.switchDomain(ObjectsConstants.Domains.SYSTEM_DOMAIN);
            PartiallyUpgradedObject partiallyUpgradedObject = (PartiallyUpgradedObject) objectStoreSession.findSingleResultWithTwoParamsNamedQuery(
                    PartiallyUpgradedObject.class,
                    messages[35],
                    messages[36],
                    origObjId,
                    messages[30], origClass.getCanonicalName());
            // A missing record is an error here, unlike in the relevant-domain lookups, which
            // return an empty set instead.
            if (partiallyUpgradedObject == null) {
                String error = messages[34] + origClass.getCanonicalName() + messages[32] + origObjId;
                TdLog.error(error);
                throw new CpmGeneralException(messages[39], null, error);
            } else {
                // A record that exists but holds no JSON is rejected before Jackson is called.
                String serializedObject = partiallyUpgradedObject.getSerializedObject();
                if (serializedObject == null) {
                    String error = messages[37] + origObjId;
                    TdLog.error(error);
                    throw new CpmGeneralException(messages[33], null, error);
                }
                // Jackson's readValue throws IOException on malformed JSON or a type mismatch,
                // which the catch below turns into CpmGeneralException with the parser message
                // appended.
                return JacksonContext.getObjectMapper().readValue(serializedObject, origClass);
            }
        } catch (IOException e) {
            // JsonProcessingException is a subclass of IOException, so Jackson parse errors end up
            // here as well.
            String error = messages[38] + e.getMessage();
            TdLog.error(error);
            throw new CpmGeneralException(messages[31], null, error);
        } finally {
            if (oldDomain != null) {
                objectStoreSession.switchDomain(oldDomain);
            }
        }
    }

    /**
     * Creates the PartiallyUpgradedObject for the given original object and then saves it.
     *
     * @return the created partially upgraded object
     */
    public PartiallyUpgradedObject createPartiallyUpgradedObject(CPUUID originalObjId, String origObjClassSet, Object object, Set<CPUUID> relevantDomains) {
        // objectCrudSvc.create only builds a new instance here; it is saved by the update call
        // further down, after all fields are set.
        PartiallyUpgradedObject partiallyUpgObj = (PartiallyUpgradedObject) objectCrudSvc.create(PartiallyUpgradedObject.class.getCanonicalName());
        // The record's folder is resolved from a fixed path in the messages table.
        partiallyUpgObj.setFolder(objectStoreSession.readFolderIdByPath(messages[3]));
        partiallyUpgObj.setOriginalObjId(originalObjId);
        partiallyUpgObj.setOriginalObjClass(origObjClassSet);
        // The caller's set is stored as given; later changes go through
        // updatePartiallyUpgradedObject.
        partiallyUpgObj.setRelevantDomains(relevantDomains);
        try {
            String serializedObject = JacksonContext.getObjectMapper().writeValueAsString(object);
            partiallyUpgObj.setSerializedObject(serializedObject);
        } catch (JsonProcessingException e) {
            TdLog.error(messages[8], originalObjId, e);
            throw new CpmGeneralException(messages[6], null, messages[10]);
        }
        try {
            TdLog.info(messages[7], origObjClassSet, originalObjId);
            // If serialisation fails above, this save is never reached, so no record without JSON
            // is written.
            objectCrudSvc.update(partiallyUpgObj);
        } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
            TdLog.error(messages[5], originalObjId, e);
            throw new CpmGeneralException(messages[4], null, messages[9]);
        }
        return partiallyUpgObj;
    }

    // getting the relevant domains that we kept at the partially upgraded object
    public Set<CPUUID> findPartiallyUpgradedObjectRelevantDomains(CPUUID origObjId) {
        // Starts as a new empty set, so a missing record yields an empty result instead of null.
        Set<CPUUID> retVal = new HashSet<>();
        CPUUID oldDomain = null;
        try {
            oldDomain = objectStoreSession.switchDomain(ObjectsConstants.Domains.SYSTEM_DOMAIN);
            // Matches on the original id only, with no class name, via the one-parameter named
            // query.
            PartiallyUpgradedObject partiallyUpgradedObject =
                    (PartiallyUpgradedObject) objectStoreSession.findSingleResultWithOneParamNamedQuery(
                            PartiallyUpgradedObject.class,
                            messages[14],
                            messages[13],
                            origObjId);
            // Not finding a record is logged at info level and is not treated as an error.
            if (partiallyUpgradedObject == null)
                TdLog.info(messages[15], origObjId);
            else
                retVal = partiallyUpgradedObject.getRelevantDomains();
            return retVal;

        } finally {
            if (oldDomain != null) {
                objectStoreSession.switchDomain(oldDomain);
            }
        }
    }


    public Set<CPUUID> findPartiallyUpgradedMirrorObjectRelevantDomains(CPUUID origObjId, Class origObjClass) {
        // Same empty-set default as findPartiallyUpgradedObjectRelevantDomains when nothing
        // matches.
        Set<CPUUID> retVal = new HashSet<>();
        CPUUID oldDomain = null;
        String serializedId;
        try {
            // The id is turned into its JSON text before any domain switch, so a failure here
            // throws without touching the session's domain.
            serializedId = JacksonContext.getObjectMapper().writeValueAsString(origObjId);
        } catch (JsonProcessingException e) {
            TdLog.error(messages[40], origObjId, e);
            throw new CpmGeneralException(messages[43], null, messages[46]);
        }
        try {
            oldDomain = objectStoreSession.switchDomain(ObjectsConstants.Domains.SYSTEM_DOMAIN);
            // Matches by the class's canonical name and by the JSON form of the id, instead of by
            // the stored original-id field used in the other lookups.
            PartiallyUpgradedObject partiallyUpgradedObject =
                    (PartiallyUpgradedObject) objectStoreSession.findSingleResultWithTwoParamsNamedQuery(
                            PartiallyUpgradedObject.class,
                            messages[41],
                            messages[44], origObjClass.getCanonicalName(),
                            messages[45], serializedId);
            if (partiallyUpgradedObject == null)
                TdLog.info(messages[42], origObjClass.getCanonicalName(), origObjId);
            else
                retVal = partiallyUpgradedObject.getRelevantDomains();
            return retVal;

        } finally {
            if (oldDomain != null) {
                objectStoreSession.switchDomain(oldDomain);
            }
        }
    }

    /**
     * True only for domains that init added to defaultDomains; before init runs, the set is empty
     * and this is always false.
     */
    public boolean areDefaultDomains(CPUUID domain2Check) {
        return defaultDomains.contains(domain2Check);
    }

    /**
     * Runs the same membership test on defaultDomains as areDefaultDomains, so both return the
     * same answer for any id.
     */
    public boolean isNonLocalDomain(final CPUUID domainId) {
        return defaultDomains.contains(domainId);
    }

    /**
     * One shared session is used by every method; each one switches its domain and restores it in
     * a finally block.
     */
    public void setObjectStoreSession(ObjectStoreSession objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    // first step of the string decoding: single-character values get an extra XOR
    private static char[] prepareChars(String value) {
        // toCharArray returns a new array, so changing it below leaves the literal untouched.
        char[] chars = value.toCharArray();
        // Only input of exactly one character gets this extra XOR; for a one-character input, that
        // character is then XORed twice in total, once here and once in decode at position 0.
        if (chars.length == 1) {
            chars[0] ^= 0xc;
        }
        return chars;
    }

    // second step of the string decoding: XOR each character with a five-value rotating key
    private static String decode(char[] chars) {
        // Works in place on the array from prepareChars; an empty array gives an empty string.
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends on the position modulo 5, so positions 0 and 5 share a key; for
            // example position 7 gives 7 % 5 = 2 and key 48.
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled instance for this string, so equal table entries share one
        // String object.
        return new String(chars).intern();
    }
}
