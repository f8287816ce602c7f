/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.cloud.utils;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.cloud.exceptions.CloudUpgradeException;
import com.velrino.management.cloud.objects.proxy_objects.NgmCmsConnectionPropertyTypes;
import com.velrino.management.upgrade.objects.JsonObject;

/**
 * Reads the exported form of a cloud management server (the JSON of
 * {@link com.velrino.management.cloud.objects.cms.Cms}) and of its connection properties.
 */
public final class UpgradeUtils {

    private UpgradeUtils() {
    }

    public static String getCmsName(JsonObject cms) throws CloudUpgradeException {
        return required(cms, "name").getString("name");
    }

    /** The JSON array of the connection properties of the server. */
    public static JsonObject getPropertyFieldsArray(JsonObject cms) throws CloudUpgradeException {
        return required(cms, "properties").get("properties");
    }

    public static NgmCmsConnectionPropertyTypes getPropertyFieldType(JsonObject property) throws CloudUpgradeException {
        String type = required(property, "type").getString("type");
        try {
            return NgmCmsConnectionPropertyTypes.valueOf(type);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new CloudUpgradeException("unknown property type: " + type, e);
        }
    }

    public static String getPropertyFieldValue(JsonObject property) throws CloudUpgradeException {
        return required(property, "value").getString("value");
    }

    public static CPUUID getDomainId(JsonObject object) throws CloudUpgradeException {
        return required(object, "domainId").getUuid("domainId");
    }

    private static JsonObject required(JsonObject object, String field) throws CloudUpgradeException {
        if (object == null || !object.has(field)) {
            throw new CloudUpgradeException("missing field: " + field);
        }
        return object;
    }
}
