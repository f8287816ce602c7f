/*
 * Holds objects whose uid also appears in another domain, as an extra data import result. Each
 * DuplicateObjId records the uid, the domain of this entry, the object's class name and its name.
 * Nothing here stops the same uid from appearing in several entries with different domainId
 * values, and no field is validated.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects whose uid is used in more than one domain.
 */
public class DuplicateObjIdExtraDataObject implements ExtraDataObject {

    /**
     * Starts empty; the setter swaps in the caller's list reference as is.
     */
    private List<DuplicateObjId> duplicateObjId = new ArrayList<DuplicateObjId>();

    public List<DuplicateObjId> getDuplicateObjId() {
        return duplicateObjId;
    }

    public void setDuplicateObjId(List<DuplicateObjId> duplicateObjId) {
        this.duplicateObjId = duplicateObjId;
    }

    /**
     * An object whose uid is also used in another domain.
     */
    public static class DuplicateObjId {

        /**
         * Two uids and two strings. objClass is a class name held as text, not a Class object.
         */
        private CPUUID objId;
        private CPUUID domainId;
        private String objClass;
        private String name;

        /**
         * Leaves every field null for filling through the setters.
         */
        public DuplicateObjId() {
        }

        /**
         * Argument order is objId, domainId, objClass, name. The two CPUUID and the two String
         * parameters can each be swapped without a compile error.
         */
        public DuplicateObjId(CPUUID objId, CPUUID domainId, String objClass, String name) {
            this.objId = objId;
            this.domainId = domainId;
            this.objClass = objClass;
            this.name = name;
        }

        public CPUUID getObjId() {
            return objId;
        }

        public void setObjId(CPUUID objId) {
            this.objId = objId;
        }

        public CPUUID getDomainId() {
            return domainId;
        }

        public void setDomainId(CPUUID domainId) {
            this.domainId = domainId;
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
