/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dle.queries;

import com.velrino.infrastructure.types.CPUUID;
import java.util.Collection;

/** A query parameter holding a Collection<CPUUID> value. */
public class CpuuidSetQueryParam extends DleQueryParamBase {

    public CpuuidSetQueryParam(String name, Collection<CPUUID> value) {
        super(name, value);
    }
}
