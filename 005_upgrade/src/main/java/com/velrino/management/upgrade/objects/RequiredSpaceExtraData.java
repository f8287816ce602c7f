package com.velrino.management.upgrade.objects;

import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The disk space an import needs, in bytes, by path.
 */
public class RequiredSpaceExtraData implements ExtraDataObject {

    private ConcurrentSkipListMap<String, Long> data = new ConcurrentSkipListMap<String, Long>();

    /**
     * Adds the size to what the path already needs.
     */
    public void add(String path, Long size) {
        data.merge(path, size, Long::sum);
    }

    public ConcurrentSkipListMap<String, Long> getData() {
        return data;
    }

    public void setData(ConcurrentSkipListMap<String, Long> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "RequiredSpaceExtraData" + data;
    }
}
