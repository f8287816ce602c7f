package com.velrino.management.upgrade.objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * An upgrade step between management releases.
 */
@XmlType(name = "upgradeMgmtVersionPair")
@XmlAccessorType(XmlAccessType.FIELD)
public class UpgradeMgmtVersionPair extends UpgradeVersionPair {
}
