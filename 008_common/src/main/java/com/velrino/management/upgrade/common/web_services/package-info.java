/**
 * Puts the package under DleObjectsPackage with the given namespace and makes JAXB map every
 * CPUUID through CPUUIDAdapter when binding XML.
 */
@DleObjectsPackage(namespace = "http://www.velrino.com/DleWebService")
@XmlJavaTypeAdapters(@XmlJavaTypeAdapter(type = CPUUID.class, value = CPUUIDAdapter.class))
package com.velrino.management.upgrade.common.web_services;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.types.CPUUIDAdapter;
import com.velrino.management.dle.annotations.DleObjectsPackage;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapters;
