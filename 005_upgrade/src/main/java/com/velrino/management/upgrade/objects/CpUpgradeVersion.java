/*
 * Lists the upgrade versions as enum constants, bound to XML under the type name CpUpgradeVersion.
 * Each constant's ordinal is its place in this list, so inserting or reordering constants changes
 * the ordinals.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.management.dle.annotations.dle_extender.ClassExtended;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlEnum
@XmlType(name = "CpUpgradeVersion")
@ClassExtended
public enum CpUpgradeVersion {

    V_R77,
    V_R77_10,
    V_R77_20,
    V_R77_30,
    V_R80,
    V_R80_10,
    V_R80_20_M1,
    V_R80_20,
    V_R80_20_M2,
    V_R80_30,
    V_R80_40,
    V_R81,
    V_R81_10,
    V_R81_20

}
