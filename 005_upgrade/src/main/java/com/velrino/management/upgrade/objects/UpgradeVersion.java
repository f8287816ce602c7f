/*
 * Describes one server version and is bound to XML through JAXB field access, so the four private
 * fields map directly and the accessors play no part in binding. UpgradeVersionData uses it as the
 * element type of its list. mgmtRelease is primitive and reads as false when absent, while the
 * other fields stay null.
 */
package com.velrino.management.upgrade.objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A known server version: its name, its version constant and, for a management release, the GA
 * release it is based on.
 */
@XmlType(name = "upgradeVersion")
@XmlAccessorType(XmlAccessType.FIELD)
public class UpgradeVersion {

    private String versionName;
    private CpUpgradeVersion version;
    private boolean mgmtRelease;
    private CpUpgradeVersion gaRelease;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public CpUpgradeVersion getVersion() {
        return version;
    }

    public void setVersion(CpUpgradeVersion version) {
        this.version = version;
    }

    public boolean isMgmtRelease() {
        return mgmtRelease;
    }

    public void setMgmtRelease(boolean mgmtRelease) {
        this.mgmtRelease = mgmtRelease;
    }

    public CpUpgradeVersion getGaRelease() {
        return gaRelease;
    }

    public void setGaRelease(CpUpgradeVersion gaRelease) {
        this.gaRelease = gaRelease;
    }
}
