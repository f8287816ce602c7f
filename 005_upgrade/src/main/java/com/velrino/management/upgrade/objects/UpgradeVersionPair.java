/*
 * Pairs a from-version with a to-version as one step, with equals and hashCode so that pairs can
 * serve as map keys and be found in lists, and prints as from->to. XmlTransient keeps the class
 * itself out of the JAXB context, while its fields are bound as part of subclasses.
 */
package com.velrino.management.upgrade.objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An upgrade step from one version to the next. Pairs are equal when their versions are.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public class UpgradeVersionPair {

    private CpUpgradeVersion fromVersion;
    private CpUpgradeVersion toVersion;

    public UpgradeVersionPair() {
    }

    public UpgradeVersionPair(CpUpgradeVersion fromVersion, CpUpgradeVersion toVersion) {
        this.fromVersion = fromVersion;
        this.toVersion = toVersion;
    }

    public CpUpgradeVersion getFromVersion() {
        return fromVersion;
    }

    public void setFromVersion(CpUpgradeVersion fromVersion) {
        this.fromVersion = fromVersion;
    }

    public CpUpgradeVersion getToVersion() {
        return toVersion;
    }

    public void setToVersion(CpUpgradeVersion toVersion) {
        this.toVersion = toVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UpgradeVersionPair)) return false;
        UpgradeVersionPair that = (UpgradeVersionPair) o;
        // Both versions are compared with ==, so a null version matches only a null one.
        return fromVersion == that.fromVersion && toVersion == that.toVersion;
    }

    @Override
    public int hashCode() {
        // A null version counts as 0; for example, hashes 7 and 3 give 31 * 7 + 3 = 220.
        int result = fromVersion != null ? fromVersion.hashCode() : 0;
        result = 31 * result + (toVersion != null ? toVersion.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return fromVersion + "->" + toVersion;
    }
}
