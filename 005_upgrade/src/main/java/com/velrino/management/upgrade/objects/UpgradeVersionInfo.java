/*
 * Holds two version values, one for the server and one for the tools, as a JAXB root element named
 * upgradeVersionInfo. Field access binds the two fields directly, so the getters and setters play
 * no part in the XML mapping.
 */
package com.velrino.management.upgrade.objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The version of the exported server and of the upgrade tools that exported it.
 */
@XmlRootElement(name = "upgradeVersionInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class UpgradeVersionInfo implements ExtraDataObject {

    private UpgradeVersion serverVersion;
    private UpgradeVersion upgradeToolsVersion;

    /**
     * JAXB needs this no-argument constructor to unmarshal; both versions stay null until they are
     * set.
     */
    public UpgradeVersionInfo() {
    }

    public UpgradeVersionInfo(UpgradeVersion serverVersion, UpgradeVersion upgradeToolsVersion) {
        this.serverVersion = serverVersion;
        this.upgradeToolsVersion = upgradeToolsVersion;
    }

    public UpgradeVersion getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(UpgradeVersion serverVersion) {
        this.serverVersion = serverVersion;
    }

    public UpgradeVersion getUpgradeToolsVersion() {
        return upgradeToolsVersion;
    }

    public void setUpgradeToolsVersion(UpgradeVersion upgradeToolsVersion) {
        this.upgradeToolsVersion = upgradeToolsVersion;
    }
}
