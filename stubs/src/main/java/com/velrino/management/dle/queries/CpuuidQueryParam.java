/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dle.queries;

import com.velrino.infrastructure.types.CPUUID;

/** A query parameter holding a CPUUID value. */
public class CpuuidQueryParam extends DleQueryParamBase {

    public CpuuidQueryParam(String name, CPUUID value) {
        super(name, value);
    }
}
