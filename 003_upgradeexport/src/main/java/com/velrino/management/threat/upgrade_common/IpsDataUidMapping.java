package com.velrino.management.threat.upgrade_common;

import com.velrino.infrastructure.types.CPUUID;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Uids of the objects that the IPS data of the exported packages name by class and name, so that the
 * import gives those objects the uids they had on the source. Written beside the IPS domain export
 * and read back at import. Keys the IPS data names but no object of the database answers are kept as
 * missing.
 */
public class IpsDataUidMapping {

    /** Name of the mapping file in the IPS domain folder of an export. */
    public static final String FILE_NAME = IpsDataUidMapping.class.getName() + ".json";

    private static final String OBJ_CLASS = "objClass";
    private static final String NAME = "name";
    private static final String UID = "uid";

    private final Map<IpsDataUidMappingKey, CPUUID> uids = new LinkedHashMap<IpsDataUidMappingKey, CPUUID>();
    private final Set<IpsDataUidMappingKey> missingUidsNamesClasses = new LinkedHashSet<IpsDataUidMappingKey>();

    /**
     * Records the uid of an object; the key is no longer missing.
     */
    public void put(IpsDataUidMappingKey key, CPUUID uid) {
        uids.put(key, uid);
        missingUidsNamesClasses.remove(key);
    }

    /**
     * @return the uid recorded for the key, or null
     */
    public CPUUID getUid(IpsDataUidMappingKey key) {
        return uids.get(key);
    }

    /**
     * Keeps the key as missing unless its uid is known.
     */
    public void addMissing(IpsDataUidMappingKey key) {
        if (!uids.containsKey(key)) {
            missingUidsNamesClasses.add(key);
        }
    }

    public Set<IpsDataUidMappingKey> getMissingUidsNamesClasses() {
        return missingUidsNamesClasses;
    }

    public boolean isEmpty() {
        return uids.isEmpty();
    }

    /**
     * Writes the mapping to {@link #FILE_NAME} in the folder {@code dirPath}.
     */
    public void write(String dirPath) throws IOException {
        List<Map<String, String>> entries = new ArrayList<Map<String, String>>(uids.size());
        for (Map.Entry<IpsDataUidMappingKey, CPUUID> entry : uids.entrySet()) {
            Map<String, String> line = new LinkedHashMap<String, String>();
            line.put(OBJ_CLASS, entry.getKey().getObjClass());
            line.put(NAME, entry.getKey().getName());
            line.put(UID, entry.getValue().toString());
            entries.add(line);
        }
        new ObjectMapper().writeValue(new File(dirPath, FILE_NAME), entries);
    }

    /**
     * Adds the mapping written in the folder {@code dirPath}; an export without one adds nothing.
     */
    public void read(String dirPath) {
        File file = new File(dirPath, FILE_NAME);
        if (!file.isFile()) {
            return;
        }
        try {
            List<Map<String, String>> entries =
                    new ObjectMapper().readValue(file, new TypeReference<List<Map<String, String>>>() { });
            for (Map<String, String> line : entries) {
                put(new IpsDataUidMappingKey(line.get(OBJ_CLASS), line.get(NAME)), CPUUID.fromString(line.get(UID)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + file, e);
        }
    }
}
