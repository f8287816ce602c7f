/*
 * Carries, as extra data, a list of IPS objects, each with an id, a class name and a name. The
 * outer object only owns the list, and the nested class is a plain holder with no equality of its
 * own.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;

import java.util.ArrayList;
import java.util.List;

/**
 * The IPS objects that the objects of a domain link to.
 */
public class UserDomainLinkToIpsParameters implements ExtraDataObject {

    /**
     * Starts empty. The getter hands out this same list, so adding to it changes the object, while
     * the setter swaps the list, possibly for null.
     */
    private List<IpsObject> ipsObjectsIncludedInLinks = new ArrayList<IpsObject>();

    public List<IpsObject> getIpsObjectsIncludedInLinks() {
        return ipsObjectsIncludedInLinks;
    }

    public void setIpsObjectsIncludedInLinks(List<IpsObject> ipsObjectsIncludedInLinks) {
        this.ipsObjectsIncludedInLinks = ipsObjectsIncludedInLinks;
    }

    /**
     * An IPS object linked from a domain.
     */
    public static class IpsObject {

        private CPUUID objId;
        private String objClass;
        private String name;

        public CPUUID getObjId() {
            return objId;
        }

        public void setObjId(CPUUID objId) {
            this.objId = objId;
        }

        public String getObjClass() {
            return objClass;
        }

        public void setObjClass(String objClass) {
            this.objClass = objClass;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
