package com.velrino.management.upgrade.objects;

/**
 * A default host object as exported, to merge into gateway objects.
 */
public class CpmiHostCkpAsJsonData implements ExtraDataObject {

    private JsonObject hostAsJson;

    public JsonObject getHostAsJson() {
        return hostAsJson;
    }

    public void setHostAsJson(JsonObject hostAsJson) {
        this.hostAsJson = hostAsJson;
    }
}
