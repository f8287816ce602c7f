/*
 * Carries, as extra data, a list of domain objects, each with an id, a class name and a name. They
 * are held in a nested plain class that has no equals or hashCode, so entries compare by identity.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects of an exported domain.
 */
public class UserDomainObjectsExtraDataObject implements ExtraDataObject {

    /**
     * Starts empty; the getter returns this live list, and the setter replaces it, possibly with
     * null.
     */
    private List<UserDomainObject> userDomainObjects = new ArrayList<UserDomainObject>();

    public List<UserDomainObject> getUserDomainObjects() {
        return userDomainObjects;
    }

    public void setUserDomainObjects(List<UserDomainObject> userDomainObjects) {
        this.userDomainObjects = userDomainObjects;
    }

    /**
     * An object of a domain.
     */
    public static class UserDomainObject {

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
