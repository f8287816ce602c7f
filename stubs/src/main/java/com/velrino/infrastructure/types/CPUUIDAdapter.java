/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.infrastructure.types;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/** Marshals a CPUUID as its string form. */
public class CPUUIDAdapter extends XmlAdapter<String, CPUUID> {

    @Override
    public CPUUID unmarshal(String value) {
        return value == null ? null : CPUUID.fromString(value);
    }

    @Override
    public String marshal(CPUUID value) {
        return value == null ? null : value.toString();
    }
}
