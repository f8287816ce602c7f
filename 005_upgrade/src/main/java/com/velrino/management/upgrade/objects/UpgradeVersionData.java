/*
 * Root element of an XML document that lists UpgradeVersion entries, bound through JAXB field
 * access.
 */
package com.velrino.management.upgrade.objects;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of the versions file: the known server versions.
 */
@XmlRootElement(name = "upgradeVersionData")
@XmlAccessorType(XmlAccessType.FIELD)
public class UpgradeVersionData {

    /**
     * Each repeated upgradeVersion element becomes one entry. The list starts empty, so a document
     * without such elements yields an empty list, not null.
     */
    @XmlElement(name = "upgradeVersion")
    private List<UpgradeVersion> upgradeVersions = new ArrayList<UpgradeVersion>();

    public List<UpgradeVersion> getUpgradeVersions() {
        return upgradeVersions;
    }

    public void setUpgradeVersions(List<UpgradeVersion> upgradeVersions) {
        this.upgradeVersions = upgradeVersions;
    }
}
