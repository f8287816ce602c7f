/*
 * Maps the version tree XML to two lists of upgrade steps, one for GA releases and one for
 * management releases. Each repeated upgradeGaVersionPair or upgradeMgmtVersionPair element
 * becomes one list entry, in document order.
 */
package com.velrino.management.upgrade.objects;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of the version tree file: the upgrade steps between GA releases and between management
 * releases.
 */
@XmlRootElement(name = "upgradeVersionTree")
@XmlAccessorType(XmlAccessType.FIELD)
public class UpgradeVersionTree {

    /**
     * Both lists start empty, so a file without such elements yields empty lists rather than null.
     * The getters return the live lists, and a setter may replace a list with null.
     */
    @XmlElement(name = "upgradeGaVersionPair")
    private List<UpgradeGaVersionPair> upgradeGaVersionPairs = new ArrayList<UpgradeGaVersionPair>();
    @XmlElement(name = "upgradeMgmtVersionPair")
    private List<UpgradeMgmtVersionPair> upgradeMgmtVersionPairs = new ArrayList<UpgradeMgmtVersionPair>();

    public List<UpgradeGaVersionPair> getUpgradeGaVersionPairs() {
        return upgradeGaVersionPairs;
    }

    public void setUpgradeGaVersionPairs(List<UpgradeGaVersionPair> upgradeGaVersionPairs) {
        this.upgradeGaVersionPairs = upgradeGaVersionPairs;
    }

    public List<UpgradeMgmtVersionPair> getUpgradeMgmtVersionPairs() {
        return upgradeMgmtVersionPairs;
    }

    public void setUpgradeMgmtVersionPairs(List<UpgradeMgmtVersionPair> upgradeMgmtVersionPairs) {
        this.upgradeMgmtVersionPairs = upgradeMgmtVersionPairs;
    }
}
