/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.cloud.objects.cms;

import com.velrino.management.cloud.objects.proxy_objects.NgmCmsConnectionPropertyTypes;
import com.velrino.management.dlecommon.ngm_api.DleObject;

import java.util.ArrayList;
import java.util.List;

/** A cloud management server and the properties the server connects to it with. */
public class Cms extends DleObject {

    private static final long serialVersionUID = 1L;

    private List<Property> properties = new ArrayList<>();

    public List<Property> getProperties() {
        return properties;
    }

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }

    /** One connection property; sensitive values are kept hidden with the key of its domain. */
    public static class Property extends DleObject {

        private static final long serialVersionUID = 1L;

        private NgmCmsConnectionPropertyTypes type;
        private String value;

        public NgmCmsConnectionPropertyTypes getType() {
            return type;
        }

        public void setType(NgmCmsConnectionPropertyTypes type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
