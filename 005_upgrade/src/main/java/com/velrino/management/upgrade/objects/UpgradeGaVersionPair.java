package com.velrino.management.upgrade.objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * An upgrade step between GA releases.
 */
@XmlType(name = "upgradeGaVersionPair")
@XmlAccessorType(XmlAccessType.FIELD)
public class UpgradeGaVersionPair extends UpgradeVersionPair {
}
