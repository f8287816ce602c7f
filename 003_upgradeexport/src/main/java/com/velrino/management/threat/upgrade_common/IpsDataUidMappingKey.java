/*
 * Keys objects by class and name, for use in hash maps and sets. Equality is null-tolerant: two
 * keys are equal only when both parts match, and a null part matches only null.
 */
package com.velrino.management.threat.upgrade_common;

/**
 * An object named by the IPS data of a package: its class and its name.
 */
public class IpsDataUidMappingKey {

    private final String objClass;
    private final String name;

    public IpsDataUidMappingKey(String objClass, String name) {
        this.objClass = objClass;
        this.name = name;
    }

    public String getObjClass() {
        return objClass;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IpsDataUidMappingKey)) return false;
        IpsDataUidMappingKey that = (IpsDataUidMappingKey) o;
        return (objClass == null ? that.objClass == null : objClass.equals(that.objClass))
                && (name == null ? that.name == null : name.equals(that.name));
    }

    @Override
    public int hashCode() {
        // Equal keys get equal hashes. A null part counts as 0, so a key whose class and name are
        // both null hashes to 0.
        return 31 * (objClass == null ? 0 : objClass.hashCode()) + (name == null ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        return objClass + " " + name;
    }
}
