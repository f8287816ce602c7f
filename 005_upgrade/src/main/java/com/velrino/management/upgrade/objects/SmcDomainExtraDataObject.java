/*
 * Lists the domains of an exported SMC, each a nested SmcDomainObject holding a uid and a name.
 * The list starts empty and mutable; the getter returns that same list, so callers append to it
 * directly, and the setter swaps in another list.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;

import java.util.ArrayList;
import java.util.List;

/**
 * The domains of an exported SMC.
 */
public class SmcDomainExtraDataObject implements ExtraDataObject {

    private List<SmcDomainObject> smcDomainObjects = new ArrayList<SmcDomainObject>();

    public List<SmcDomainObject> getSmcDomainObjects() {
        return smcDomainObjects;
    }

    public void setSmcDomainObjects(List<SmcDomainObject> smcDomainObjects) {
        this.smcDomainObjects = smcDomainObjects;
    }

    /**
     * A domain of the exported SMC.
     */
    public static class SmcDomainObject {

        /**
         * Both fields stay null until set, since the nested class has no constructor that takes
         * them.
         */
        private CPUUID domainUid;
        private String domainName;

        public CPUUID getDomainUid() {
            return domainUid;
        }

        public void setDomainUid(CPUUID domainUid) {
            this.domainUid = domainUid;
        }

        public String getDomainName() {
            return domainName;
        }

        public void setDomainName(String domainName) {
            this.domainName = domainName;
        }
    }
}
