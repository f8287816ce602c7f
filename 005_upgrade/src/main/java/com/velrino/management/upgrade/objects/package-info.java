/**
 * Package-level XML settings. Every class here is bound to the UpgradeObjects schema namespace
 * with qualified element form. Every CPUUID property in the package is marshalled through
 * CPUUIDAdapter, so no field needs its own adapter annotation.
 */
@DleObjectsPackage(namespace = "http://www.velrino.com/management/objects/schema/UpgradeObjects")
@XmlJavaTypeAdapters(@XmlJavaTypeAdapter(type = CPUUID.class, value = CPUUIDAdapter.class))
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, namespace = "http://www.velrino.com/management/objects/schema/UpgradeObjects", location = "http://www.velrino.com/management/objects/schema/UpgradeObjects.xsd")
@ClassExtended
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.types.CPUUIDAdapter;
import com.velrino.management.dle.annotations.DleObjectsPackage;
import com.velrino.management.dle.annotations.dle_extender.ClassExtended;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapters;
