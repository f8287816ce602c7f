/*
 * Maps each large object id to the java.io.File exported for it; the map starts empty, the getter
 * returns it live, and the setter replaces it whole.
 */
package com.velrino.management.upgrade.objects;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The exported large object files, by large object id.
 */
public class UpgradeInternalFilesData implements ExtraDataObject {

    private Map<String, File> largeObjectsMap = new HashMap<String, File>();

    public Map<String, File> getLargeObjectsMap() {
        return largeObjectsMap;
    }

    public void setLargeObjectsMap(Map<String, File> largeObjectsMap) {
        this.largeObjectsMap = largeObjectsMap;
    }
}
