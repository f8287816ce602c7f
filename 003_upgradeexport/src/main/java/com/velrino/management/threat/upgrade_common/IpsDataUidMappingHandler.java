package com.velrino.management.threat.upgrade_common;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.objects.DleObjectDeref;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Builds the {@link IpsDataUidMapping} of the IPS domain at export and writes its uids into the IPS data
 * of a package at import.
 * <p>
 * The IPS data of a package is a JSON list of entries {@code {"objClass", "name", "uid"}}, one per object
 * it names. The classes of the IPS domain objects that IPS data can name are given by
 * {@link #setObjClassNames(List)}. Hybrid work sessions keep their IPS data out of the import (they are
 * not imported from their package), so in a hybrid flow nothing is mapped.
 */
public class IpsDataUidMappingHandler {

    private static final CPLogger logger = new CPLogger(IpsDataUidMappingHandler.class);

    private static final String OBJ_CLASS = "objClass";
    private static final String NAME = "name";
    private static final String UID = "uid";

    private VersionIndependentInterface versionIndependentInterface;
    private List<String> objClassNames = Collections.emptyList();

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    /**
     * @param objClassNames the classes (full names) of the IPS domain objects that IPS data names
     */
    public void setObjClassNames(List<String> objClassNames) {
        this.objClassNames = objClassNames;
    }

    /**
     * @return the IPS domain objects of the configured classes; none in a hybrid flow
     */
    public Iterable<DleObject> getIpsObjectsByObjClassNames(boolean isHybrid) {
        List<DleObject> objects = new ArrayList<DleObject>();
        if (isHybrid) {
            return objects;
        }
        for (String className : objClassNames) {
            Class<? extends DleObject> type;
            try {
                type = Class.forName(className).asSubclass(DleObject.class);
            } catch (ClassNotFoundException | ClassCastException e) {
                TdLog.error(logger, "IPS uid mapping: {} is not an object class", className);
                continue;
            }
            Iterable<? extends DleObject> cursor = versionIndependentInterface
                    .buildCriteriaQueryByDomainAndReturnCursor(type, ObjectsConstants.Domains.IPS_DOMAIN, true);
            try {
                for (DleObject object : cursor) {
                    objects.add(object);
                }
            } finally {
                versionIndependentInterface.closeCursor(cursor);
            }
        }
        return objects;
    }

    /**
     * Records the uid of each object; the keys found are no longer missing.
     */
    public void fillIpsDataMapping(IpsDataUidMapping mapping, Iterable<? extends DleObject> objects) {
        if (objects == null) {
            return;
        }
        for (DleObject object : objects) {
            String objClass = object instanceof DleObjectDeref
                    ? ((DleObjectDeref) object).getObjClass() : object.getClass().getName();
            mapping.put(new IpsDataUidMappingKey(objClass, object.getName()), object.getObjId());
        }
    }

    /**
     * Adds to the mapping, as missing, the objects that the IPS data of the opened package names and whose
     * uid is not known yet; nothing in a hybrid flow.
     */
    public void getMissingUids(IpsDataFileHandler fileHandler, IpsDataUidMapping mapping, boolean isHybrid)
            throws IOException {
        File ipsData = fileHandler.getIpsDataFile();
        if (isHybrid || !ipsData.isFile()) {
            return;
        }
        for (Map<String, String> entry : readIpsData(ipsData)) {
            mapping.addMissing(new IpsDataUidMappingKey(entry.get(OBJ_CLASS), entry.get(NAME)));
        }
    }

    /**
     * Writes into the IPS data file {@code ipsDataPath} the uids that the mapping knows.
     */
    public void writeUidsInIpsData(IpsDataUidMapping mapping, String ipsDataPath) throws IOException {
        File ipsData = new File(ipsDataPath);
        if (!ipsData.isFile()) {
            TdLog.info(logger, "IPS uid mapping: no IPS data file at {}", ipsDataPath);
            return;
        }
        List<Map<String, String>> entries = readIpsData(ipsData);
        for (Map<String, String> entry : entries) {
            CPUUID uid = mapping.getUid(new IpsDataUidMappingKey(entry.get(OBJ_CLASS), entry.get(NAME)));
            if (uid != null) {
                entry.put(UID, uid.toString());
            }
        }
        new ObjectMapper().writeValue(ipsData, entries);
    }

    private static List<Map<String, String>> readIpsData(File ipsData) throws IOException {
        return new ObjectMapper().readValue(ipsData, new TypeReference<List<Map<String, String>>>() { });
    }
}
